/*
 * Runs a block on a TaskExecutor and returns a Task2 tied to shared TaskCallbacks and a cancel
 * lambda. launchTask leaves reporting to the block, while asyncTask reports the block's return
 * value, and both send any throw to notifyFailure.
 */
package app.executor

import java.util.concurrent.Future
import welritec.task.OperationCallback
import welritec.task.Task2
import welritec.task.TaskCallbacks

/**
 * Maps listener outcomes onto one lambda: the Throwable on failure, or null on success with the
 * result dropped.
 */
private fun  attachCallback(
    callback: (Throwable?) -> Unit,
    task: Task2
) {
    task.addListener(object : OperationCallback {
        override fun onFailure(t: Throwable) {
            callback(t)
        }

        override fun onSuccess(result: Any?) {
            callback(null)
        }
    })
}

fun TaskExecutor.launchTask(
    callback: ((Throwable?) -> Unit)? = null,
    block: (TaskCallbacks) -> Unit
): Task2 {
    val callbacks = TaskCallbacks()
    var future: Future<*>? = null

    // Reads future only when run, so a cancel before execute returns finds null and does nothing.
    val cancel: () -> Unit = {
        future?.cancel(true)
    }
    val t = Task2(callbacks, cancel)
    callback?.let { attachCallback(it, t) }

    future = execute {
        try {
            // The block must notify the callbacks itself; a normal return reports nothing here.
            block(callbacks)
        } catch (ex: Throwable) {
            callbacks.notifyFailure(ex)
        }
    }
    return t
}

fun TaskExecutor.asyncTask(
    callback: ((Throwable?) -> Unit)? = null,
    block: () -> Any?
): Task2 {
    val callbacks = TaskCallbacks()
    var future: Future<*>? = null

    val cancel: () -> Unit = {
        future?.cancel(true)
    }
    val t = Task2(callbacks, cancel)
    callback?.let { attachCallback(it, t)}

    future = execute {
        try {
            val result = block()
            callbacks.notifySuccess(result)
        } catch (ex: Throwable) {
            callbacks.notifyFailure(ex)
        }
    }
    return t
}
