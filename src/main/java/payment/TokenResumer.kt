/*
 * Resumes a pending token continuation with the received token, only while it is still active.
 */
package payment

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class TokenResumer(
        private val cont: CancellableContinuation<String>
) : (String) -> Unit {

    override fun invoke(token: String) {
        if (cont.isActive) {
            cont.resume(token)
        }
    }
}
