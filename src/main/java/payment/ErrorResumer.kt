/*
 * Resumes a pending pay-info continuation with an error.
 */
package payment

import info.PayInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class ErrorResumer(
        private val cont: CancellableContinuation<PayInfo>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        // This check skips continuations that are already completed or cancelled.
        if (cont.isActive) {
            cont.resumeWithException(error)
        }
    }
}
