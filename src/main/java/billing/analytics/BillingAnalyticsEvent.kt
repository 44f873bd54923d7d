package billing.analytics

import event.AnalyticsEventBase

/**
 * Represents a custom analytics event within the billing system.
 *
 * This event wraps an [eventName] and a set of key-value pairs [eventData]
 * representing the event's attributes and details.
 */
data class BillingAnalyticsEvent(
    private val eventName: String,
    private val eventData: Map<String, String>,
) : AnalyticsEventBase() {
    /**
     * Provides the event data as a map.
     *
     * @return A map containing key-value pairs associated with this event.
     */
    override fun getEventData(): Map<String, String> = eventData
}
