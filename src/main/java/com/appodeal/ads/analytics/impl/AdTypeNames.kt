/*
 * Maps each ad type to an uppercase label for event parameters; Rewarded becomes REWARDED_VIDEO,
 * the others keep their name.
 */
package com.appodeal.ads.analytics.impl

import com.appodeal.ads.modules.common.internal.adtype.AdType

object AdTypeNames {

    @JvmStatic
    fun nameOf(adType: AdType): String = when (adType) {
        AdType.Banner -> "BANNER"
        AdType.Mrec -> "MREC"
        AdType.Interstitial -> "INTERSTITIAL"
        AdType.Rewarded -> "REWARDED_VIDEO"
        AdType.Native -> "NATIVE"
    }
}
