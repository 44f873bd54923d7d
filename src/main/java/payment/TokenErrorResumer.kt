/*
 * Resumes a pending token continuation with an error, only while the continuation is still active.
 */
package payment

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal class TokenErrorResumer(
    private val cont: CancellableContinuation<String>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        if (cont.isActive) {
            cont.resumeWithException(error)
        }
    }
}
