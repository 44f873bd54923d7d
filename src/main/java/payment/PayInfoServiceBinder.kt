/*
 * Binds to the store's pay-info provider service and routes its result or error through callbacks
 * that unbind afterwards. The resumer callbacks are wrapped in unbinders that share one connection
 * holder. The holder is set before binding, so either callback can unbind. A missing store or
 * provider fails with an exception thrown synchronously, before any binding.
 */
package payment

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import binding.PayInfoConnection
import exceptions.ComponentNotFoundException
import exceptions.PlatformUnavailableException
import state.ConnectionState
import billing.store.StoreLauncher
import billing.store.StoreServiceResolver
import kotlin.jvm.internal.Ref

internal object PayInfoServiceBinder {

    fun bindPayInfoService(
            androidContext: Context,
            applicationId: String,
            isSandbox: Boolean,
            onResult: PayInfoResumer,
            onError: ErrorResumer
    ) {
        if (!StoreLauncher.isStoreInstalled(androidContext)) {
            throw PlatformUnavailableException()
        }

        val serviceIntent = Intent("ru.vk.store.provider.PayInfoProvider")

        // Android binds services only through explicit intents, so the matching services are
        // resolved and narrowed to the store's component.
        val serviceInfo = androidContext.packageManager.queryIntentServices(serviceIntent, 0)

        val component = StoreServiceResolver.findStoreComponent(serviceInfo)
                ?: throw ComponentNotFoundException()

        serviceIntent.component = component

        val connection = Ref.ObjectRef<ServiceConnection?>()

        val serviceConnection = PayInfoConnection(
                isSandbox,
                applicationId,
                ConnectionState(),
                PayInfoUnbinder(onResult, androidContext, connection),
                PayInfoErrorUnbinder(onError, androidContext, connection)
        )

        // This must be set before bindService, because the callbacks read it when they unbind.
        connection.element = serviceConnection

        androidContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

}
