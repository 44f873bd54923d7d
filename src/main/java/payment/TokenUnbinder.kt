/*
 * Delivers the token first, then unbinds the token service connection from the shared holder.
 */
package payment

import android.content.Context
import android.content.ServiceConnection
import billing.store.ServiceUtils
import kotlin.jvm.internal.Ref

internal class TokenUnbinder(
        private val onResult: (String) -> Unit,
        private val androidContext: Context,
        private val connection: Ref.ObjectRef<ServiceConnection?>
) : (String) -> Unit {

    override fun invoke(token: String) {
        onResult(token)
        // The holder is read now because it is filled after construction.
        ServiceUtils.unbindService(androidContext, connection.element)
    }
}
