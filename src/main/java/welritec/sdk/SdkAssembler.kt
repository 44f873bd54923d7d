/*
 * Builds a WelritecSdk in one call by constructing each collaborator and passing them to
 * WelritecSdkFactory.build. The object keeps no state, so each call makes fresh instances.
 */
package welritec.sdk

import android.content.Context
import billing.analytics.PaymentAnalytics
import payment.DeviceInfoImpl
import payment.HttpClientFactory
import payment.PayTokenProvider
import payment.PaymentFlow
import welritec.analytics.AnalyticsAdapter
import welritec.analytics.config.AnalyticsConfig
import welritec.api.WelritecSdk
import welritec.api.WelritecSdkFactory
import welritec.browser.BrowserLauncher
import welritec.config.ClientConfig
import welritec.deeplink.DeeplinkRouter

object SdkAssembler {
    fun create(
        context: Context,
        consoleApplicationId: String,
        deeplink: String,
        clientConfig: ClientConfig?,
        analyticsConfig: AnalyticsConfig?,
        isTest: Boolean
    ): WelritecSdk {
        // Collaborators get the application context, while the package name comes from the given
        // context. A null analyticsConfig yields a null analyticsAdapter, a null clientConfig goes
        // to BrowserLauncher unchanged, and isTest becomes isDebug.
        return WelritecSdkFactory.build(
            context = context.applicationContext,
            paymentFlow = PaymentFlow(
                PayTokenProvider(),
                context.applicationContext,
                context.packageName
            ),
            httpClientFactory = HttpClientFactory(),
            deeplinkRouter = DeeplinkRouter(context.applicationContext, deeplink),
            browserLauncher = BrowserLauncher(clientConfig),
            deviceInfoProvider = DeviceInfoImpl(consoleApplicationId),
            analyticsAdapter = analyticsConfig?.let { AnalyticsAdapter(it) },
            analyticsCollector = PaymentAnalytics(),
            isDebug = isTest
        )
    }
}
