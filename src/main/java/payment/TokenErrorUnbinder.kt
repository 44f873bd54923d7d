/*
 * Passes an error on, then unbinds the token service connection.
 */
package payment

import android.content.Context
import android.content.ServiceConnection
import billing.store.ServiceUtils
import kotlin.jvm.internal.Ref

internal class TokenErrorUnbinder(
        private val onError: (Throwable) -> Unit,
        private val androidContext: Context,
        private val connection: Ref.ObjectRef<ServiceConnection?>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        onError(error)
        // The holder is read at call time, after the binder has set it.
        ServiceUtils.unbindService(androidContext, connection.element)
    }
}
