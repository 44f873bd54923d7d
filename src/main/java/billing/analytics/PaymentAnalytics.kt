package billing.analytics

import app.core.AppContainer
import event.AnalyticsEventBase
import paysheet.AnalyticsListener
import paysheet.PaySheetEvent
import paysheet.PaySheetMetric

/**
 * Analytics listener for payment-related events.
 *
 * Implements [AnalyticsListener] to handle events and metrics from the payment system,
 * process them into analytics data, and send them through the analytics framework.
 */
class PaymentAnalytics : AnalyticsListener {

    /**
     * Handles payment events and sends corresponding analytics data.
     *
     * This method processes various [PaySheetEvent] types, extracts relevant data from metrics,
     * and sends the processed analytics to the defined analytics framework.
     *
     * @param event The payment event triggered (e.g., loading, payment selection).
     * @param metric The associated metric containing additional data for the event.
     */
    override fun onEvent(event: PaySheetEvent, metric: PaySheetMetric) {
        // Looked up on every event rather than held by this listener.
        val analyticsProvider = AppContainer.instance.eventTracker

        // associate keeps the last value for a repeated name, e.g. params a=1 then a=2 give a=2.
        val params = metric.params().associate { param ->
            val key = param.name
            // OtherParam values become text through toString().
            val value = when (param) {
                is PaySheetMetric.StringParam -> param.value
                is PaySheetMetric.OtherParam -> param.value.toString()
            }
            key to value
        }

        // Used as an expression, so this when must cover every PaySheetEvent type; a new event
        // type needs a branch here before it compiles.
        val analyticsEvent = when (event) {
            is PaySheetEvent.Loaded -> {
                PaymentEvent(
                    eventName = "PaySheetLoaded",
                    eventData = params,
                )
            }

            is PaySheetEvent.PaymentMethodSelect -> {
                // On map plus, the right side wins, so method_type replaces a metric param of the
                // same name.
                PaymentEvent(
                    eventName = "PaySheetPaymentMethodSelect",
                    eventData = params + mapOf("method_type" to event.methodType),
                )
            }

            is PaySheetEvent.PaymentAgain -> {
                PaymentEvent(
                    eventName = "PaySheetPaymentAgain",
                    eventData = params,
                )
            }

            is PaySheetEvent.SaveAndPay -> {
                PaymentEvent(
                    eventName = "PaySheetPaymentMethodSaveAndPay",
                    eventData = params,
                )
            }

            is PaySheetEvent.ShowFull -> {
                PaymentEvent(
                    eventName = "PaySheetPaymentMethodShowFull",
                    eventData = params,
                )
            }

            is PaySheetEvent.PaymentProceed -> {
                PaymentEvent(
                    eventName = "PaySheetPaymentProceed",
                    eventData = params + mapOf("method_type" to event.methodType),
                )
            }

            is PaySheetEvent.Sbp -> {
                // installedAppsCount is the size of event.apps, e.g. three apps give "3".
                PaymentEvent(
                    eventName = "PaySheetPaymentSBP",
                    eventData = params + mapOf(
                        "selectedAppBankName" to event.bankName,
                        "selectedAppPackageName" to event.packageName,
                        "installedAppsCount" to event.apps.size.toString(),
                    ),
                )
            }

            is PaySheetEvent.AddPhoneNumber -> {
                PaymentEvent(
                    eventName = "PaySheetAddPhoneNumber",
                    eventData = params,
                )
            }

            is PaySheetEvent.PhoneNumberConfirmed -> {
                PaymentEvent(
                    eventName = "PaySheetPhoneNumberConfirmed",
                    eventData = params,
                )
            }

            is PaySheetEvent.PhoneNumberCodeAgain -> {
                PaymentEvent(
                    eventName = "PaySheetPhoneNumberCodeAgain",
                    eventData = params,
                )
            }

            is PaySheetEvent.SaveCardSelected -> {
                PaymentEvent(
                    eventName = "PaySheetSaveCardSelected",
                    eventData = params + mapOf("isSaveCardSelected" to event.isSelected.toString()),
                )
            }

            is PaySheetEvent.PaymentAvailableMethods -> {
                // joinToString separates with ", ", e.g. methods A and B give "A, B".
                PaymentEvent(
                    eventName = "PaySheetPaymentAvailableMethods",
                    eventData = params + mapOf("paymentMethods" to event.methods.joinToString()),
                )
            }

            is PaySheetEvent.Generic -> {
                // The name comes from the metric, with a leading "SANDBOX_" removed once, e.g.
                // "SANDBOX_Foo" becomes "Foo".
                PaymentEvent(
                    eventName = metric.name.removePrefix("SANDBOX_"),
                    eventData = params,
                )
            }
        }

        val data = analyticsEvent.getEventData()
        val payInfoStore = analyticsProvider.payInfoRepository.payInfoStore
        // Read at send time under the store's monitor, so each event carries the current sandbox
        // state.
        val payInfo = synchronized(payInfoStore) { payInfoStore.payInfo }
        // Replaces any "sandbox" key from the params; encoded as "1"/"0", and a null payInfo gives
        // "0".
        val updateData = data +
            ("sandbox" to if (payInfo?.sandbox ?: false) "1" else "0")
        analyticsProvider.analyticsEventProvider.sendEvent(
            applicationContext = analyticsProvider.context,
            packageName = analyticsProvider.context.packageName,
            eventName = analyticsEvent.getEventName(),
            eventInfo = updateData,
        )
    }

    /**
     * Represents a payment-related analytics event.
     *
     * @property eventName The name of the payment event.
     * @property eventData A map containing additional data for the event.
     */
    data class PaymentEvent(
        private val eventName: String,
        private val eventData: Map<String, String>,
    ) : AnalyticsEventBase() {

        /**
         * Provides the analytics data for the payment event.
         *
         * @return A map containing key-value pairs for the event data.
         */
        override fun getEventData(): Map<String, String> = eventData

        /**
         * Provides the name of the payment event.
         *
         * @return A string representing the event's name.
         */
        fun getEventName(): String = eventName
    }
}
