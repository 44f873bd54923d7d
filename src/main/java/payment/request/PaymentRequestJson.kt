package payment.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment Request JSON component.
 *
 */
@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.request.invoice.PaymentRequestJson")
data class PaymentRequestJson(
    @SerialName("user_id")
    val userId: PaymentUserId? = null,

    @SerialName("device_info")
    val deviceInfo: Map<String, String>,

    @SerialName("operations")
    val operations: List<Operation>,

    @SerialName("return_deeplink")
    val returnDeeplink: String? = null,

    @SerialName("return_url")
    val returnUrl: String? = null,

    @SerialName("success_url")
    val successUrl: String? = null,

    @SerialName("fail_url")
    val failUrl: String? = null
)
