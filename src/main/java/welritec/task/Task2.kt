package welritec.task

import java.util.concurrent.Executor

/**
 * An asynchronous operation that provides a callback when completed.
 */
class Task2<Operation>(
    resultProvider: TaskCallbacks<Operation>,
    private val onCancel: (() -> Unit)?
) {
    private data class ListenerEntry(
        val successCallback: SuccessCallback?,
        val failureCallback: FailureCallback?,
        val executor: Executor?
    )

    @Volatile
    private var result: Result<Operation?>? = null
    private val listeners = mutableListOf<ListenerEntry>()

    /**
     * Registering here routes the provider's notify calls to this task. A notify made before
     * construction reaches nothing.
     */
    init {
        resultProvider.setSuccessCallback { operation: Operation? -> setTaskResult(operation) }
        resultProvider.setFailureCallback { thr: Throwable -> setTaskResult(thr) }
    }

    private fun setTaskResult(operation: Operation?) {
        synchronized(this) {
            result = Result.success(operation)
            listeners.forEach { entry ->
                entry.successCallback?.let { successCb ->
                    dispatch(entry.executor) { successCb.onSuccess(operation) }
                }
            }
        }
    }

    private fun setTaskResult(error: Throwable) {
        synchronized(this) {
            result = Result.failure(error)
            listeners.forEach { entry ->
                entry.failureCallback?.let { failureCb ->
                    dispatch(entry.executor) { failureCb.onFailure(error) }
                }
            }
        }
    }

    // A listener added after completion is notified of the stored result at once.
    private fun registerListener(
        successCallback: SuccessCallback?,
        failureCallback: FailureCallback?,
        executor: Executor?
    ): Task2<Operation> = synchronized(this) {
        val res = result
        // A success carrying a null operation is replayed to a late listener as well, with a null
        // status.
        val status = res?.getOrNull()
        val error = res?.exceptionOrNull()
        if (res != null && res.isSuccess && successCallback != null) {
            dispatch(executor) { successCallback.onSuccess(status) }
        }
        if (error != null && failureCallback != null) {
            dispatch(executor) { failureCallback.onFailure(error) }
        }
        // The entry is kept after a replay, so it is also notified if a result is set again later.
        listeners.add(ListenerEntry(successCallback, failureCallback, executor))
        this
    }

    /**
     * With no executor, callbacks are posted to the main thread.
     */
    private fun dispatch(executor: Executor?, action: () -> Unit) {
        executor?.execute { action() }
            ?: MainThreadHolder.getMainHandler().post { action() }
    }

    /**
     * Adds a listener that will be called when the task is successfully completed or an error occurs.
     *
     * @param callback [OperationCallback] whose methods will be called upon completion.
     * @return the [Task2] instance for method chaining.
     */
    fun addOnResultListener(callback: OperationCallback): Task2<Operation> {
        // One object serves as both callbacks, and with no executor it runs on the main thread.
        return registerListener(callback, callback, null)
    }

    /**
     * Cancels the task.
     */
    fun cancel() {
        // Only the supplied hook runs; no result is stored and no listener is notified.
        onCancel?.invoke()
    }
}
