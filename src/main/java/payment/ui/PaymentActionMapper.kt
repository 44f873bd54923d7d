/*
 * Turns a caller's payment action into the payment panel's button state for the way the selector
 * currently holds. One when over that way picks the label, and a second when over the same way
 * picks the button style. Both results are combined into a single PaymentPanel. The selector's
 * current value is read once per call, so the panel reflects whichever way is selected at call
 * time.
 */
package payment.ui

import button.ButtonStyle
import com.obvator.welritec.paylibnative.ui.common.view.PaymentAction
import config.PaymentConfig
import paymentway.PaymentWayInfo.PaymentWay
import paymentway.PaymentWaySelector
import ru.rustore.sdk.billingclient.R

class PaymentActionMapper(
    private val config: PaymentConfig,
    private val paymentWaySelector: PaymentWaySelector
) {
    fun buildPaymentAction(
        paymentAction: PaymentAction
    ): PaymentButtonState.PaymentPanel? {
        // When no way is selected, the whole mapping is skipped and the method returns null
        // instead of a panel.
        val action = paymentWaySelector.currentWay.value?.let { way ->
            when (way) {
                // These two ways show the caller's action unchanged, while the next two fixed
                // branches replace it with a fixed string resource.
                PaymentWay.MOBILE,
                PaymentWay.CARD -> paymentAction

                PaymentWay.BISTRO,
                PaymentWay.SBOLPAY -> PaymentAction.StringResource(
                    R.string.i
                )

                PaymentWay.TINKOFF -> PaymentAction.StringResource(
                    R.string.j
                )

                // The caller's action is kept only when the config enables web pay. Otherwise the
                // panel carries Unavailable, but its style below remains the default one.
                PaymentWay.WEBPAY -> {
                    if (config.isWebPayEnabled()) paymentAction else PaymentAction.Unavailable
                }
            }.let {
                PaymentButtonState.PaymentPanel(
                    it,
                    when (way) {
                        PaymentWay.MOBILE,
                        PaymentWay.CARD,
                        PaymentWay.WEBPAY -> ButtonStyle.default()

                        // Each remaining way gets its own text colour, background and icon
                        // resources instead of the default style.
                        PaymentWay.TINKOFF -> ButtonStyle(
                            textColorAttr = R.attr.i,
                            backgroundColorAttr = R.attr.j,
                            icon = ButtonStyle.Icon(
                                resId = R.drawable.e,
                                themeResId = R.string.T
                            )
                        )

                        PaymentWay.BISTRO -> ButtonStyle(
                            textColorAttr = R.attr.c,
                            backgroundColorAttr = R.attr.d,
                            icon = ButtonStyle.Icon(
                                resId = R.drawable.d,
                                themeResId = R.string.e
                            )
                        )

                        PaymentWay.SBOLPAY -> ButtonStyle(
                            textColorAttr = R.color.c,
                            backgroundColorAttr = R.attr.g,
                            icon = ButtonStyle.Icon(
                                resId = R.attr.q,
                                themeResId = R.string.M
                            )
                        )
                    }
                )
            }
        }

        return action
    }
}
