/*
 * Binds to the store's remote pay-token provider service and delivers the token or error through
 * callbacks that unbind afterwards. Both callbacks share a connection holder that is filled before
 * binding, so whichever fires can unbind. A missing store or provider throws before any binding.
 */
package payment

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import app.payment.PayTokenConnection
import exceptions.ComponentNotFoundException
import exceptions.PlatformUnavailableException
import billing.store.StoreLauncher
import billing.store.StoreServiceResolver
import kotlin.jvm.internal.Ref

internal object RemoteTokenServiceBinder {

    fun bindRemoteTokenService(
            androidContext: Context,
            applicationId: String,
            isDebug: Boolean,
            onResult: TokenResumer,
            onError: TokenErrorResumer
    ) {
        if (!StoreLauncher.isStoreInstalled(androidContext)) {
            throw PlatformUnavailableException()
        }

        val serviceIntent = Intent("ru.vk.store.provider.RemotePayTokenProvider")

        val serviceInfo = androidContext.packageManager.queryIntentServices(serviceIntent, 0)

        // Resolves candidate services and keeps the store's component; if none is found,
        // ComponentNotFoundException is thrown.
        val component = StoreServiceResolver.findStoreComponent(serviceInfo)
                ?: throw ComponentNotFoundException()

        serviceIntent.component = component

        val connection = Ref.ObjectRef<ServiceConnection?>()

        val serviceConnection = PayTokenConnection(
                isDebug,
                applicationId,
                TokenUnbinder(onResult, androidContext, connection),
                TokenErrorUnbinder(onError, androidContext, connection)
        )
        // This must be set before bindService, because the callbacks read it when they unbind.
        connection.element = serviceConnection

        androidContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
}
