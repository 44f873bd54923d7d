/*
 * Requests a pay token once bound to a remote service. When the connection arrives, it turns the
 * binder into a PayTokenProvider and calls requestPayToken with the application id, the debug flag
 * and a callback. Any failure in that step is reported through onError, and so is a disconnect.
 */
package app.payment

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import payment.TokenErrorUnbinder
import payment.TokenUnbinder
import paytoken.PayTokenCallback
import paytoken.PayTokenProvider

class PayTokenConnection(
    private val isDebug: Boolean,
    private val applicationId: String,
    private val onSuccess: TokenUnbinder,
    private val onError: TokenErrorUnbinder
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        try {
            val observable = PayTokenProvider.Stub.TRANSACTION_CODE
            val paymentInfoProvider : PayTokenProvider? = when (binder) {
                null -> null
                else -> {
                    // queryLocalInterface returns the service object itself when it lives in this
                    // process under this descriptor. Otherwise the binder is wrapped in a
                    // Stub.Proxy that carries calls across processes.
                    val queryLocalInterface =
                        binder.queryLocalInterface("ru.vk.store.provider.paytoken.PayTokenProvider")
                    if (queryLocalInterface is PayTokenProvider) {
                        queryLocalInterface
                    } else {
                        PayTokenProvider.Stub.Proxy(binder)
                    }
                }
            }
            val callback = object : PayTokenCallback() {
            }
            // A null binder leaves the provider null, so !! throws here and the catch passes the
            // exception to onError.
            paymentInfoProvider!!.requestPayToken(applicationId, isDebug, callback)
        } catch (e: Throwable) {
            onError(e)
        }
    }

    /**
     * A lost connection is reported as an error, whatever state the request had reached.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        onError(RuntimeException("onServiceDisconnected"))
    }
}
