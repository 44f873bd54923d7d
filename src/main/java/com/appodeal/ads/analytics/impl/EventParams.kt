/*
 * Converts each analytics event into a flat map from string keys to values. toParams dispatches on
 * the event family and then on the concrete subtype with no else branches, so every subtype must
 * be listed for these when expressions to compile. Ad types pass through AdTypeNames, booleans
 * become the strings TRUE or FALSE, and coded fields are written as their code. Ad-unit and
 * impression events build a shared base map and append subtype entries; SDK internal events carry
 * start and finish timestamps, except render events, which report only a start time and a result
 * code.
 */
package com.appodeal.ads.analytics.impl

import com.appodeal.ads.analytics.models.AdImpressionEvent
import com.appodeal.ads.analytics.models.AdUnitsEvent
import com.appodeal.ads.analytics.models.AppEvent
import com.appodeal.ads.analytics.models.Event
import com.appodeal.ads.analytics.models.MediationEvent
import com.appodeal.ads.analytics.models.PublicApiEvent
import com.appodeal.ads.analytics.models.SdkInternalEvent
import com.appodeal.ads.analytics.models.WaterfallResult

/**
 * Holds no state; toParams reads only its argument, so it needs no setup or call order.
 */
object EventParams {

    /**
     * Values are Any? because nullable fields are stored under their key rather than dropped: a
     * null precision on a revenue event still yields a precision entry whose value is null, so
     * readers must expect null values.
     */
    @JvmStatic
    fun toParams(event: Event): Map<String, Any?> = when (event) {
        is PublicApiEvent -> when (event) {
            is PublicApiEvent.SdkApiCache -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
            )

            // Initialization has no parameters, and neither does any AppEvent below; both return
            // an empty map, never null.
            PublicApiEvent.SdkApiInitialized -> emptyMap()

            is PublicApiEvent.SdkApiCanShow -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "result" to event.result.code,
            )

            is PublicApiEvent.SdkApiHide -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType)
            )

            is PublicApiEvent.SdkApiShow -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "result" to event.result.code,
            )

            is PublicApiEvent.SdkApiIsLoaded -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "result" to if (event.isLoaded) "TRUE" else "FALSE",
            )
        }

        is AppEvent -> emptyMap()

        is MediationEvent -> when (event) {
            is MediationEvent.WaterfallStart -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "impid" to event.impressionId,
                "main_id" to event.mainId,
            )

            is MediationEvent.WaterfallFinish -> buildMap {
                put("ad_type", AdTypeNames.nameOf(event.adType))
                put("impid", event.impressionId)
                put("main_id", event.mainId)
                // The outcome sets both the result flag and whether ecpm appears: Loaded with an
                // ecpm of 1.5 adds result TRUE and ecpm 1.5, while NoFill adds only result FALSE,
                // so the key set differs by outcome.
                when (val result = event.result) {
                    is WaterfallResult.Loaded -> {
                        put("result", "TRUE")
                        put("ecpm", result.ecpm)
                    }

                    WaterfallResult.NoFill -> put("result", "FALSE")
                }
            }

            is MediationEvent.WaterfallCancel -> buildMap {
                put("ad_type", AdTypeNames.nameOf(event.adType))
                put("impid", event.impressionId)
                put("main_id", event.mainId)
                // Mirrors the finish branch, so a cancelled waterfall reports its outcome under
                // the same result and ecpm keys as a finished one.
                when (val result = event.result) {
                    is WaterfallResult.Loaded -> {
                        put("result", "TRUE")
                        put("ecpm", result.ecpm)
                    }

                    WaterfallResult.NoFill -> put("result", "FALSE")
                }
            }

            is MediationEvent.WaterfallRoundStart -> mapOf(
                "waterfall_type" to event.waterfallType.code,
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "impid" to event.impressionId,
                "main_id" to event.mainId,
            )

            is MediationEvent.WaterfallRoundFinish -> buildMap {
                // Round events put waterfall_type ahead of the shared waterfall fields; buildMap
                // keeps insertion order, so this is also the order the entries iterate in.
                put("waterfall_type", event.waterfallType.code)
                put("ad_type", AdTypeNames.nameOf(event.adType))
                put("impid", event.impressionId)
                put("main_id", event.mainId)
                when (val result = event.result) {
                    is WaterfallResult.Loaded -> {
                        put("result", "TRUE")
                        put("ecpm", result.ecpm)
                    }

                    WaterfallResult.NoFill -> put("result", "FALSE")
                }
            }
        }

        is AdUnitsEvent -> {
            // Base fields common to every ad-unit event come from adUnitParams, then + appends the
            // subtype's extras; on a repeated key the right-hand map would win, though none of the
            // extra keys overlap the base here.
            val params = event.adUnitParams
            // A revenue event ends with ten entries, the six base fields plus revenue, precision,
            // currency and demand_source, while start and expired events keep just the six.
            mapOf(
                "waterfall_type" to params.waterfallType.code,
                "ad_type" to AdTypeNames.nameOf(params.adType),
                "impid" to params.impressionId,
                "adunit_name" to params.adUnitName,
                "ecpm" to params.ecpm,
                "network" to params.adNetwork,
            ) + when (event) {
                is AdUnitsEvent.AdUnitStart,
                is AdUnitsEvent.AdUnitExpired -> emptyMap()

                is AdUnitsEvent.AdUnitFinish -> mapOf(
                    "result" to event.result.code,
                )

                is AdUnitsEvent.AdUnitRevenue -> mapOf(
                    "revenue" to event.revenue,
                    "precision" to event.precision?.code,
                    "currency" to event.currency,
                    "demand_source" to event.demandSource,
                )
            }
        }

        is AdImpressionEvent -> {
            // Impression events use the same base-plus-extras merge with placement_id in place of
            // waterfall_type; only AdShowFailed adds keys, carrying both the network error and the
            // SDK error.
            val params = event.adImpressionParams
            mapOf(
                "ad_type" to AdTypeNames.nameOf(params.adType),
                "impid" to params.impressionId,
                "placement_id" to params.placementId,
                "network" to params.adNetwork,
                "adunit_name" to params.adUnitName,
                "ecpm" to params.ecpm,
            ) + when (event) {
                is AdImpressionEvent.AdClicked,
                is AdImpressionEvent.AdViewRender,
                is AdImpressionEvent.AdShown,
                is AdImpressionEvent.AdRewarded,
                is AdImpressionEvent.AdClosed -> emptyMap()

                is AdImpressionEvent.AdShowFailed -> mapOf(
                    "network_error" to event.networkError,
                    "appodeal_sdk_error" to event.appodealSdkError,
                )
            }
        }

        is SdkInternalEvent -> when (event) {
            is SdkInternalEvent.SdkInternalCmp -> mapOf(
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
            )

            is SdkInternalEvent.SdkInternalConfig -> mapOf(
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
                "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
            )

            is SdkInternalEvent.SdkInternalInit -> mapOf(
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
                "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
            )

            is SdkInternalEvent.SdkInternalGet -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
                "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
            )

            is SdkInternalEvent.SdkInternalPostBid -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
                "result" to if (event.isRequestSuccessful) "TRUE" else "FALSE",
            )

            is SdkInternalEvent.SdkRender -> mapOf(
                "ad_type" to AdTypeNames.nameOf(event.adType),
                "timestamp_start" to event.timestampStartMs,
                "result" to event.result.code,
            )

            is SdkInternalEvent.SdkInitializationFinished -> mapOf(
                "timestamp_start" to event.timestampStartMs,
                "timestamp_finish" to event.timestampFinishMs,
            )
        }
    }
}
