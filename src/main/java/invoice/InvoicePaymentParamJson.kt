/*
 * Models an invoice payment parameter as a sealed set of four variants, each holding a nullable
 * value that defaults to null, so any variant can be built without one. Its serialization goes
 * through InvoicePaymentParamJsonSerializer rather than the generated sealed-class serializer.
 */
package invoice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = InvoicePaymentParamJsonSerializer::class)
sealed class InvoicePaymentParamJson {

    /**
     * The SerialName fixes the name kotlinx.serialization uses for this variant, independent of
     * the Kotlin class name.
     */
    @Serializable
    @SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoicePaymentParamJson.PaymentUrl")
    data class PaymentUrl(
        val value: String? = null
    ): InvoicePaymentParamJson()

    @Serializable
    @SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoicePaymentParamJson.Deeplink")
    data class Deeplink(
        val value: String? = null
    ): InvoicePaymentParamJson()

    /**
     * The only variant whose value is a typed PaymentTypeValue rather than a String.
     */
    @Serializable
    @SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoicePaymentParamJson.PaymentType")
    data class PaymentType(
        val value: PaymentTypeValue? = null
    ): InvoicePaymentParamJson()

    @Serializable
    @SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoicePaymentParamJson.Unknown")
    data class Unknown(
        val value: String? = null
    ): InvoicePaymentParamJson()

}
