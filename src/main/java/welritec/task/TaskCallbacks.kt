/*
 * Holds at most one success callback and one failure callback. Setting a callback again replaces
 * the earlier one. The notify methods invoke whichever callback is set and do nothing when it is
 * null.
 */
package welritec.task

/**
 * Container for result providing callbacks from an asynchronous operation.
 */
class TaskCallbacks<Operation> {
    private var successCallback: ((Operation?) -> Unit)? = null
    private var failureCallback: ((Throwable) -> Unit)? = null

    fun setSuccessCallback(callback: ((Operation?) -> Unit)?) {
        this.successCallback = callback
    }

    fun setFailureCallback(callback: ((Throwable) -> Unit)?) {
        this.failureCallback = callback
    }

    fun notifySuccess(status: Operation?) {
        successCallback?.invoke(status)
    }

    fun notifyFailure(error: Throwable) {
        failureCallback?.invoke(error)
    }
}
