/*
 * Asks a bound service for payment information. onServiceConnected gets a PaymentInfoProvider for
 * the binder, either the in-process object or a cross-process proxy. It then calls
 * requestPaymentInfo with the application id and the debug flag. Exceptions thrown along the way,
 * including the one from a null binder, go to onError, and so does a disconnect.
 */
package app.payment

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import payment.PayInfoErrorUnbinder
import payment.PayInfoUnbinder
import paymentinfo.PaymentInfoCallback
import paymentinfo.PaymentInfoProvider
import serialization.ConnectionState

class PaymentInfoConnection(
    private val isDebug: Boolean,
    private val applicationId: String,
    private val payInfoSerializer: ConnectionState,
    private val onSuccess: PayInfoUnbinder,
    private val onError: PayInfoErrorUnbinder
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        try {
            val observable = PaymentInfoProvider.Stub.TRANSACTION_CODE
            val paymentInfoProvider: PaymentInfoProvider? = when (binder) {
                null -> null
                else -> {
                    // The descriptor string must match the one the service registered; otherwise
                    // the local lookup returns null and the proxy path is taken.
                    val queryLocalInterface =
                        binder.queryLocalInterface("ru.vk.store.sdk.payment.info.aidl.PaymentInfoProvider")
                    if (queryLocalInterface is PaymentInfoProvider) {
                        queryLocalInterface
                    } else {
                        PaymentInfoProvider.Stub.Proxy(binder)
                    }
                }
            }
            val callback = object : PaymentInfoCallback() {}
            paymentInfoProvider!!.requestPaymentInfo(applicationId, isDebug, callback)
        } catch (e: Throwable) {
            onError(e)
        }
    }

    /**
     * Uses the same onError path as failures in onServiceConnected, passing a RuntimeException
     * with a fixed message.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        onError(RuntimeException("onServiceDisconnected"))
    }
}
