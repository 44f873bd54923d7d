package invoice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Платежная информация в результате запроса на оплату
@Serializable
@SerialName("com.obvator.welritec.paylibpayment.impl.domain.network.response.invoice.InvoicePaymentInfoJson")
internal data class InvoicePaymentInfoJson(
  @SerialName("payment_date")
  val paymentDate: String? = null,

  @SerialName("payment_id")
  val paymentId: String? = null,

  @SerialName("masked_pan")
  val maskedPan: String? = null,

  @SerialName("expiry_date")
  val expirationDate: String? = null,

  @SerialName("cardholder")
  val cardholderName: String? = null,

  @SerialName("image")
  val cardImage: String? = null,

  // Платежная система
  @SerialName("payment_system")
  val paymentSystem: String? = null,

  @SerialName("payment_system_image")
  val paymentSystemImage: String? = null,

  // Оператор платежной системы
  @SerialName("paysys")
  val paymentOperator: String? = null,

  @SerialName("paysys_image")
  val paymentOperatorImage: String? = null,

  // Данные для обработки платежа
  @SerialName("payment_params")
  val paymentParams: List<InvoicePaymentParamJson>? = null,

  // Способ оплаты
  @SerialName("payment_way")
  val paymentWay: String? = null,

  @SerialName("payment_way_code")
  val paymentWayCode: String? = null,

  @SerialName("payment_way_logo")
  val paymentWayLogo: String? = null,

  @SerialName("bank_info")
  val bankInfo: InvoiceBankInfoJson? = null,

  @SerialName("device_info")
  val deviceInfo: DeviceInfoJson? = null,

  @SerialName("loyalty_info")
  val loyaltyInfo: LoyaltyInfoJson? = null,
) {

  /**
   * Преобразует JSON объект в доменный объект InvoicePaymentInfo
   */
  fun toDomain(): InvoicePaymentInfo {
    // Extract payment URL and deeplink from payment params
    val paymentUrl =
      paymentParams?.filterIsInstance<InvoicePaymentParamJson.PaymentUrl>()?.firstOrNull()?.value
    // Only the first entry of each subtype is used and later ones are ignored; a null or empty
    // list, or no matching entry, gives null. For example, params [Deeplink a, PaymentUrl u,
    // Deeplink b] give paymentUrl u and deeplink a.
    val deeplink =
      paymentParams?.filterIsInstance<InvoicePaymentParamJson.Deeplink>()?.firstOrNull()?.value

    return InvoicePaymentInfo(
      paymentDate = paymentDate,
      paymentId = paymentId,
      maskedPan = maskedPan,
      expirationDate = expirationDate,
      cardholderName = cardholderName,
      cardImage = cardImage,
      paymentSystem = paymentSystem,
      paymentSystemImage = paymentSystemImage,
      paymentOperator = paymentOperator,
      paymentOperatorImage = paymentOperatorImage,
      paymentSystemInfo = PaymentSystemInfo(
        paymentWayInfo = paymentParams?.filterIsInstance<InvoicePaymentParamJson.PaymentType>()
          ?.firstOrNull()?.value?.toDomain(),
        paymentUrl = paymentUrl,
        deeplink = deeplink
      ),
      paymentWay = paymentWay,
      paymentWayCode = paymentWayCode,
      paymentWayLogo = paymentWayLogo,
      bankInfo = bankInfo?.toDomain(),
      deviceInfo = deviceInfo?.toDomain(),
      loyaltyInfo = loyaltyInfo?.toDomain()
    )
  }
}
