/*
 * Fetches the payment token from the session manager's sandbox config for the given package, after
 * checking that the store app is installed.
 */
package payment

import android.content.Context
import app.core.AppContainer
import exceptions.PlatformUnavailableException
import billing.store.StoreLauncher

class PayTokenProvider {

    /**
     * isDebug and applicationId are forwarded unchanged as the config's debug flag and package
     * name.
     */
    suspend fun requestToken(
        context: Context,
        isDebug: Boolean,
        applicationId: String
    ): String {
        // проверяем что стор установлен
        if (!StoreLauncher.isStoreInstalled(context)) throw PlatformUnavailableException()

        // обращение к провайдеру для получения токена
        return AppContainer.instance.sessionManager.getSandboxConfig(
            packageName = applicationId,
            isDebug = isDebug
        ).sbpToken
    }
}
