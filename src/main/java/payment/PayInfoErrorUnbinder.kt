/*
 * Passes an error on, then unbinds the pay-info service connection.
 */
package payment

import android.content.Context
import android.content.ServiceConnection
import billing.store.ServiceUtils
import kotlin.jvm.internal.Ref

internal class PayInfoErrorUnbinder(
        private val onError: (Throwable) -> Unit,
        private val androidContext: Context,
        private val connection: Ref.ObjectRef<ServiceConnection?>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        onError(error)
        // The holder is read at call time because the binder fills it after building this object.
        ServiceUtils.unbindService(androidContext, connection.element)
    }
}
