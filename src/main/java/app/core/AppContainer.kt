/*
 * Builds a dependency graph of networking, storage, payment and analytics objects, each created on
 * first access through a lazy property and shared afterwards. A caller gets the single container
 * from getInstance and must call initialize before anything that needs a Context or the metadata
 * map is first read. Context-backed objects read the weakly held context when they are built, and
 * the public getters expose the few graph roots.
 */
package app.core

import android.content.Context
import billing.analytics.AnalyticsLauncher
import billing.analytics.BillingAnalyticsProvider
import cache.CacheConfig
import cache.CacheResolver
import cache.CacheStore
import cache.CacheStrategy
import app.core.StoreProvider
import com.google.gson.GsonBuilder
import config.PlatformConfig
import database.DatabaseProvider
import datasource.AdsHelper
import datasource.AnalyticsStorage
import datasource.AppDetails
import datasource.BuildInfo
import datasource.ContextHolder
import datasource.DeviceInfoMapper
import datasource.PreferencesStorage
import datasource.RemoteConfigService
import datasource.RequestFactory
import datasource.SdkDescriptor
import datasource.StorageMigrator
import datasource.SystemInfo
import app.core.TimeProvider
import domain.CompositeDataSource
import events.AnalyticsEventProvider
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import metrics.BillingMetricsProvider
import network.ServiceFactory
import ni.x_2
import payment.PayInfoServiceBinder
import payment.RemoteTokenServiceBinder
import repository.AppVersionNameRepository
import repository.BillingAnalyticsRepository
import repository.ConfigDataSource
import repository.DataSyncCoordinator
import repository.InfoRepository
import repository.PayInfoRepository
import repository.RemoteDataSource
import repository.ResponseProcessor
import repository.SdkInfoRepository
import session.NetworkWrapper
import session.PayTokenRepository
import session.SessionMonitor

/**
 * Every dependency is a Kotlin lazy property, so creation order follows first access, not
 * declaration order; a property may refer to one declared below it.
 */
class AppContainer {

    // Context reference holder
    private var contextRef: WeakReference<Context>? = null

    // Configuration map
    private var configMap: Map<*, *>? = null

    // Lazy initialized dependencies
    private val gson by lazy {
        GsonBuilder().create()
    }

    /**
     * The HTTP client is created once and passed only to serviceFactory, so every service made
     * from that factory shares its three 10-second settings.
     */
    private val httpClient by lazy {
        x_2.a_2()
            .O(10, TimeUnit.SECONDS)
            .Q(10, TimeUnit.SECONDS)
            .g(10, TimeUnit.SECONDS)
            .c()
    }

    private val serviceFactory by lazy {
        ServiceFactory(httpClient, gson)
    }

    private val requestFactory by lazy {
        RequestFactory(serviceFactory)
    }

    private val timeProvider by lazy {
        TimeProvider()
    }

    private val contextHolder by lazy {
        // Throws when initialize has not run yet or the context has been garbage-collected; once
        // the value is built, later calls to initialize do not rebuild it.
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        ContextHolder(context)
    }

    private val cacheStore by lazy {
        CacheStore()
    }

    private val storeProvider by lazy {
        StoreProvider()
    }

    private val deviceInfoMapper by lazy {
        DeviceInfoMapper()
    }

    /**
     * The same deviceInfoMapper instance is passed here and to responseProcessor, so both work
     * with one mapper.
     */
    private val remoteDataSource by lazy {
        RemoteDataSource(requestFactory, timeProvider, deviceInfoMapper, cacheStore, storeProvider)
    }

    private val responseProcessor by lazy {
        ResponseProcessor(deviceInfoMapper)
    }

    private val configDataSource by lazy {
        ConfigDataSource(contextHolder)
    }

    private val networkWrapper by lazy {
        NetworkWrapper(responseProcessor)
    }

    private val settings by lazy {
        RemoteTokenServiceBinder()
    }

    private val options by lazy {
        PayInfoServiceBinder()
    }

    private val compositeDataSource by lazy {
        CompositeDataSource(remoteDataSource, configDataSource, networkWrapper)
    }

    private val sessionMonitor by lazy {
        SessionMonitor(remoteDataSource)
    }

    private val preferencesStorage by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        PreferencesStorage(context, settings)
    }

    private val auxConfigService by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        AdsHelper(context, options)
    }

    /**
     * DatabaseProvider(context).build() runs only on first access, for example when
     * storageMigrator is first built through dataSyncCoordinator.
     */
    private val appDatabase by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        DatabaseProvider(context).build()
    }

    private val storageMigrator by lazy {
        StorageMigrator(appDatabase)
    }

    private val cacheConfig by lazy {
        CacheConfig()
    }

    private val remoteConfigService by lazy {
        RemoteConfigService()
    }

    private val analyticsInfoBuilder by lazy {
        AnalyticsStorage()
    }

    private val cacheResolver by lazy {
        CacheResolver()
    }

    private val dataSyncCoordinator by lazy {
        DataSyncCoordinator(storageMigrator, cacheConfig)
    }

    private val payInfoCoordinator by lazy {
        // Reaching this repository first builds preferencesStorage and auxConfigService, so it
        // throws the same exception when no live context is held.
        PayInfoRepository(preferencesStorage, auxConfigService, remoteConfigService, analyticsInfoBuilder, cacheResolver)
    }

    private val infoRepository by lazy {
        InfoRepository(remoteConfigService)
    }

    private val dataCoordinator by lazy {
        // getCoordinator() returns the cached payInfoCoordinator, so this repository shares that
        // instance rather than creating a second one.
        PayTokenRepository(dataSyncCoordinator, getCoordinator())
    }

    private val analyticsTracker by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        // AnalyticsEventProvider is passed as an object itself, not as a lazy property of this
        // container.
        BillingAnalyticsProvider(
            analyticsProviderInfo,
            analyticsStorage,
            getCoordinator(),
            analyticsMetricsProvider,
            AnalyticsEventProvider,
            context
        )
    }

    private val analyticsClient by lazy {
        AnalyticsLauncher()
    }

    private val analyticsProviderInfo by lazy {
        BillingAnalyticsRepository(cacheStrategy, billingMetricsProvider)
    }

    private val cacheStrategy by lazy {
        CacheStrategy()
    }

    private val billingMetricsProvider by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        BillingMetricsProvider.create(context)
    }

    private val analyticsMetricsProvider by lazy {
        // configMap is read only when this lazy value is first built; a later initialize with
        // different metadata does not change the SdkDescriptor already created.
        SdkInfoRepository(SystemInfo(), SdkDescriptor(configMap), BuildInfo())
    }

    private val analyticsStorage by lazy {
        val context = contextRef?.get() ?: throw IllegalArgumentException("Required value was null.")
        val appDetails = AppDetails(context)
        AppVersionNameRepository(appDetails)
    }

    // Public API methods

    fun getAnalyticsClient(): AnalyticsLauncher = analyticsClient

    /**
     * Stores the context only through a WeakReference and replaces the metadata map; it builds
     * nothing itself, so it must be called before any context-backed lazy property is first read.
     */
    fun initialize(context: Context, platformConfig: PlatformConfig?, metadata: Map<*, *>?) {
        contextRef = WeakReference(context)
        configMap = metadata
    }

    fun getFetcher(): InfoRepository = infoRepository

    /**
     * Each call returns the same instance, because the underlying lazy value is built only once.
     */
    fun getCoordinator(): PayInfoRepository = payInfoCoordinator

    companion object {
        // Lazily created shared instance
        private val instance by lazy { AppContainer() }

        /**
         * The default synchronized lazy mode means concurrent first calls still receive a single
         * AppContainer.
         */
        fun getInstance(): AppContainer = instance
    }
}
