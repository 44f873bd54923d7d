/*
 * Deserializes an invoice order with an optional subscription flag and converts it into an
 * InvoiceOrderInfo domain object, returning null when no order is present.
 */
package invoice

import domain.InvoiceOrderInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoiceOrderContainerJson")
data class InvoiceOrderContainerJson(
    private val order: InvoiceOrder? = null,
    @SerialName("is_subscription")
    private val isSubscription: Boolean? = null,
) {

    /**
     * A missing is_subscription value is treated as false.
     */
    fun toDomain(): InvoiceOrderInfo? {
        return order
            ?.toDomain()
            ?.let { InvoiceOrderInfo(it, isSubscription ?: false) }
    }
}
