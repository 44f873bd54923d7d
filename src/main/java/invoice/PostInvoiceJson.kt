package invoice

import app.error.RequestMeta
import payment.domain.PostInvoice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.network.DomainMappable
import payment.network.ErrorJson

@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.PostInvoiceJson")
internal data class PostInvoiceJson(
    @SerialName("error")
    val error: ErrorJson? = null,
    @SerialName("action_params")
    val userActions: ActionParamsJson? = null,
    @SerialName("deeplink")
    val sbolPayDeepLink: String? = null,
    @SerialName("form_url")
    val formUrl: String? = null
) : DomainMappable<PostInvoice> {

    /**
     * The nested error and action_params are converted only when present. The deeplink and
     * form_url strings pass through unchanged.
     */
    override fun toDomain(meta: RequestMeta): PostInvoice =
        PostInvoice(
            meta = meta,
            error = error?.toDomain(),
            userActions = userActions?.toSmsConfirmConstraints(),
            deepLink = sbolPayDeepLink,
            formUrl = formUrl
        )

}
