/*
 * Four start options in a @Parcelize data class, typed as a_2 so they pass wherever that type is
 * expected.
 */
package com.obvator.welritec.paylibnative.ui.screens.webpayment.viewobjects

import com.obvator.welritec.paylibnative.ui.common.startparams.a_2
import kotlinx.parcelize.Parcelize

@Parcelize
public data class WebScreenStartParams(
    val isCardShouldBeSaved: Boolean,
    val isBackEnabled: Boolean,
    val paymentUrl: String?,
    val isShouldRetry: Boolean
) : a_2
