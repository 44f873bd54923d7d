/*
 * Carries two required flags, plus an optional return code, amount label and message, as one
 * Parcelable value; the three nullable fields default to null.
 */
package com.obvator.welritec.paylibnative.ui.screens.paymentsuccess

import android.os.Parcelable
import com.obvator.welritec.paylibnative.ui.common.d_2
import kotlinx.parcelize.Parcelize

@Parcelize
public data class PaymentSuccessFragmentParameters(
    val isInvoiceDetailsShouldBeShown: Boolean,
    val paymentReturnCode: d_2? = null,
    val paymentVisibleAmountLabel: String? = null,
    val isSubscription: Boolean,
    val additionalMessage: String? = null
) : Parcelable
