/*
 * Decodes a serialized quantity, whose unit arrives under the key measure. toQuantity then
 * converts it into the domain Quantity, passing value and unit in that order.
 */
package payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import model.Quantity

@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.QuantityJson")
data class QuantityJson(
    val value: Double,
    @SerialName("measure") val unit: String
) {
    fun toQuantity(): Quantity =
        Quantity(
            value,
            unit
        )
}
