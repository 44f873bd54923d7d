/*
 * Sets up the SDK when constructed, then passes matching deeplink intents on to it. The init block
 * first initializes the shared AppContainer, queues an sdkInfo analytics event, builds the
 * deeplink prefix and assembles the WelritecSdk from it. It then wraps the SDK's payment and UI
 * components for callers. The order matters: the prefix must exist before assembly, and the SDK
 * must exist before its components are wrapped.
 */
package welritec.sdk

import android.content.Context
import android.content.Intent
import app.core.AppContainer
import billing.analytics.AnalyticsLauncher
import billing.analytics.BillingAnalyticsEvent
import welritec.analytics.config.AnalyticsConfig
import welritec.analytics.events.EventPayload
import welritec.api.WelritecSdk
import welritec.config.ClientConfig
import welritec.core.IntentListener
import welritec.core.PlatformConfig
import welritec.deeplink.DeeplinkSchemeBuilder
import welritec.ui.UiStateStore
import welritec.ui.ViewModelAdapter

/**
 * Class for processing deeplinks in the Welritec SDK.
 */
internal class DeeplinkHandler(
    context: Context,
    consoleApplicationId: String,
    deeplinkScheme: String,
    clientConfig: ClientConfig?,
    platformConfig: PlatformConfig?,
    analyticsConfig: AnalyticsConfig?,
    isTest: Boolean,
    analytics: Map<String, Any>?
) : IntentListener {

    private val deeplink: String
    private val sdk: WelritecSdk

    val paymentAdapter: ViewModelAdapter
    val stateStore: UiStateStore

    init {
        val container = AppContainer.instance
        // The container is initialized before the block below reads its analyticsClient and
        // eventTracker.
        container.initialize(context, platformConfig, analytics)
        // The block sends one event named sdkInfo, with provider.sdkInfo.value as its parameters.
        AnalyticsLauncher.launchInBackground(container.analyticsClient) {
            val provider = container.eventTracker.value
            val event = BillingAnalyticsEvent("sdkInfo", provider.sdkInfo.value)
            val dispatcher = provider.eventDispatcher
            dispatcher.sender.send(EventPayload(event.name, event.params))
        }
        // Assigned before assembly because the SDK receives it, and onIntent later uses it as the
        // prefix to match.
        deeplink = DeeplinkSchemeBuilder.build(deeplinkScheme)
        sdk = SdkAssembler.create(
            context = context.applicationContext,
            consoleApplicationId = consoleApplicationId,
            deeplink = deeplink,
            clientConfig = clientConfig,
            analyticsConfig = analyticsConfig,
            isTest = isTest
        )
        paymentAdapter = ViewModelAdapter(sdk.paymentComponent)
        stateStore = UiStateStore(
            uiComponent = sdk.uiComponent,
            appConfig = sdk.appConfig,
            packageName = context.packageName,
            context = context.applicationContext
        )
    }

    /**
     * Method to process an Intent containing a deeplink.
     *
     * @param intent Intent containing a deeplink.
     */
    override fun onIntent(intent: Intent?) {
        // A null intent, or one without a data URI, is ignored.
        val uri = intent?.data ?: return
        val uriString = uri.toString()
        if (uriString.startsWith(deeplink)) {
            sdk.deeplinkProcessor.process(uriString)
        }
    }
}
