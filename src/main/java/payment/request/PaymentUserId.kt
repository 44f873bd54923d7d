package payment.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment User ID request.
 *
 */
@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.request.invoice.PaymentUserId")
data class PaymentUserId(

    @SerialName("user_uid")
    val userUid: String
)
