/*
 * Decodes bank details from a JSON response and converts them into the domain BankInfo.
 */
package invoice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import xb.BankInfo

/**
 * Every field defaults to null, so a missing JSON key decodes as null rather than failing.
 */
@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoiceBankInfoJson")
data class InvoiceBankInfoJson(
    @SerialName("bank_name") val name: String? = null,
    @SerialName("bank_country_code") val countryCode: String? = null,
    @SerialName("bank_country_name") val countryName: String? = null,
    @SerialName("bank_image") val image: String? = null
) {
    /**
     * Only the name is forced non-null, with null becoming an empty string, while the other fields
     * pass through unchanged.
     */
    fun toDomain(): BankInfo = BankInfo(
        name = name.orEmpty(),
        countryCode = countryCode,
        countryName = countryName,
        image = image
    )
}
