package invoice

import app.error.RequestMeta
import payment.domain.RequestSms
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.network.DomainMappable
import payment.network.ErrorJson

@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.RequestSmsJson")
internal data class RequestSmsJson(
    @SerialName("error")
    val error: ErrorJson? = null,
    @SerialName("action_params")
    val userActions: ActionParamsJson? = null
) : DomainMappable<RequestSms> {

    /**
     * A null error or action_params stays null rather than becoming an empty domain value.
     */
    override fun toDomain(meta: RequestMeta): RequestSms =
        RequestSms(
            meta = meta,
            error = error?.toDomain(),
            userActions = userActions?.toSmsConfirmConstraints()
        )

}
