package invoice

import app.error.RequestMeta
import payment.domain.VerifyPhoneNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.network.DomainMappable
import payment.network.ErrorJson

@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.VerifyPhoneNumberJson")
internal data class VerifyPhoneNumberJson(
    @SerialName("error")
    val error: ErrorJson? = null,
    @SerialName("action_params")
    val userActions: ActionParamsJson? = null
) : DomainMappable<VerifyPhoneNumber> {

    /**
     * action_params becomes SMS confirmation constraints only when present, so the domain object
     * carries null when the key was absent.
     */
    override fun toDomain(meta: RequestMeta): VerifyPhoneNumber =
        VerifyPhoneNumber(
            meta = meta,
            error = error?.toDomain(),
            userActions = userActions?.toSmsConfirmConstraints()
        )

}
