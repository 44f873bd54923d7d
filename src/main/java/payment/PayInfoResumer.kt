/*
 * Resumes a pending pay-info continuation with the result, ignoring it once the continuation is no
 * longer active.
 */
package payment

import info.PayInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PayInfoResumer(
        private val cont: CancellableContinuation<PayInfo>
) : (PayInfo) -> Unit {

    override fun invoke(payInfo: PayInfo) {
        if (cont.isActive) {
            cont.resume(payInfo)
        }
    }
}
