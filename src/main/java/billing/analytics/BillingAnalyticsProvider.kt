package billing.analytics

import analytics.AnalyticsEventProvider
import android.content.Context
import repository.AppVersionNameRepository
import repository.BillingAnalyticsRepository
import repository.PayInfoRepository
import repository.SdkInfoRepository
import sdktype.SdkTypeResolver

/**
 * A provider class that aggregates analytics-related dependencies and settings.
 *
 * The [sdkInfoMap] and [commonParams] properties are created lazily.
 *
 * @property billingAnalyticsRepository Billing analytics repository.
 * @property appVersionNameRepository Repository providing the application's version name.
 * @property payInfoRepository Repository for accessing payment information, such as sandbox mode.
 * @property sdkInfoRepository Repository for retrieving SDK metadata.
 * @property analyticsEventProvider Service for sending analytics events.
 * @property context Android [Context] for resolving application-level data like package name.
 */
class BillingAnalyticsProvider(
    val billingAnalyticsRepository: BillingAnalyticsRepository,
    val appVersionNameRepository: AppVersionNameRepository,
    val payInfoRepository: PayInfoRepository,
    val sdkInfoRepository: SdkInfoRepository,
    val analyticsEventProvider: AnalyticsEventProvider,
    val context: Context,
) {

    /**
     * Map containing SDK information such as name, version, and type.
     */
    val sdkInfoMap: Map<String, String> by lazy {
        // Resolved once, on first access to sdkInfoMap; later changes to the SDK type are not
        // picked up.
        val type = SdkTypeResolver.build(sdkInfoRepository.sdkTypeRepository.context).resolve()

        mapOf(
            "sdkName" to "ru.rustore.sdk:billingclient",
            "sdkType" to type.key,
            "sdkVersion" to "3.2.0",
        )
    }

    /**
     * Map of common analytics parameters, such as app version, package name, and sandbox mode flag.
     */
    val commonParams: Map<String, String> by lazy {
        // Built once; "appVersion" is left out when the version name is null, while "sandbox" and
        // "package_name" are always present.
        mutableMapOf<String, String>().apply {
            // Add the current app version if available
            appVersionNameRepository.versionNameProvider.versionName?.let {
                put("appVersion", it)
            }
            // Add the current sandbox state
            val payInfoStore = payInfoRepository.payInfoStore
            // Reads payInfo under the store's own monitor, the same lock PaymentAnalytics takes; a
            // null payInfo counts as non-sandbox.
            val payInfo = synchronized(payInfoStore) { payInfoStore.payInfo }
            // Written as "true"/"false" and fixed at the first access of commonParams.
            put("sandbox", (payInfo?.sandbox ?: false).toString())
            // Add the current package name
            put("package_name", context.packageName)
        }
    }
}
