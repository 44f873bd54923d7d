/*
 * Passes a pay-info result on, then unbinds the service connection held in the shared holder.
 */
package payment

import android.content.Context
import android.content.ServiceConnection
import info.PayInfo
import billing.store.ServiceUtils
import kotlin.jvm.internal.Ref

internal class PayInfoUnbinder(
        private val onResult: (PayInfo) -> Unit,
        private val androidContext: Context,
        private val connection: Ref.ObjectRef<ServiceConnection?>
) : (PayInfo) -> Unit {

    override fun invoke(payInfo: PayInfo) {
        // The holder is read only now, after the binder has filled it.
        onResult(payInfo)
        ServiceUtils.unbindService(androidContext, connection.element)
    }
}
