package billing.store

import kotlinx.coroutines.suspendCancellableCoroutine
import welritec.task.OperationCallback
import welritec.task.Task2

/**
 * Suspends until [task] completes and returns its outcome as a [Result];
 * the task is cancelled when the coroutine is cancelled.
 */
suspend fun <T : Any> awaitResult(task: Task2<T>): Result<T> {
    // Success and failure both go through resumeIfActive, so callbacks that arrive after
    // cancellation are dropped.
    return suspendCancellableCoroutine { cont ->
        task.addListener(object : OperationCallback<T> {
            override fun onSuccess(result: T) {
                cont.resumeIfActive(Result.success(result))
            }

            override fun onFailure(throwable: Throwable) {
                cont.resumeIfActive(Result.failure(throwable))
            }
        })

        cont.invokeOnCancellation {
            // Cancelling the coroutine also cancels the task; any callback it still delivers finds
            // the continuation inactive.
            task.cancel()
        }
    }
}
