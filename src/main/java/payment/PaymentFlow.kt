/*
 * Maps a payment status to a PaymentResult that carries the token. An authorization error switches
 * the request to debug mode, and an analytics event is sent first. The token is then always
 * requested.
 */
package payment

import android.content.Context
import analytics.SandboxEnabledEvent
import api.PaymentHandler
import app.core.AppContainer
import model.PaymentParams
import model.PaymentResult

/**
 * Получает платёжный токен через [PayTokenProvider].
 * При ошибке авторизации перед этим отправляется событие аналитики с признаком sandbox.
 */
class PaymentFlow(
    private val payTokenProvider: PayTokenProvider,
    private val androidContext: Context,
    private val applicationId: String
) : PaymentHandler {
    override suspend fun execute(status: PaymentHandler.PaymentStatus, params: PaymentParams): PaymentResult {
        // Only AUTHORIZATION_ERROR counts as debug; every other status requests the token
        // normally.
        val isDebug = status == PaymentHandler.PaymentStatus.AUTHORIZATION_ERROR

        if (isDebug) {
            val analyticsProvider = AppContainer.instance.eventTracker
            val analyticsEvent = SandboxEnabledEvent
            val baseParams = analyticsEvent.params
            val configHolder = analyticsProvider.sessionStorage.sandboxConfigHolder
            // The config is read under the holder's lock and may be null if none is stored yet.
            val sandboxConfig = synchronized(configHolder) { configHolder.config }
            // "1" — включён режим sandbox, "0" — нет или конфигурация ещё не получена
            val eventParams = baseParams + mapOf("sandbox" to if (sandboxConfig?.isSandbox == true) "1" else "0")
            val analyticsSender = analyticsProvider.analyticsSender
            val analyticsContext = analyticsProvider.context
            // The event uses the tracker's own context and package name, not the context of this
            // flow.
            analyticsSender.send(analyticsContext, analyticsContext.packageName, analyticsEvent.eventName, eventParams)
        }

        // Exceptions from the token request, such as a missing store, propagate to the caller.
        val payToken = payTokenProvider.requestToken(
            context = androidContext,
            isDebug = isDebug,
            applicationId = applicationId
        )

        return PaymentResult(payToken)
    }
}
