package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import billing.StoreBilling;

/**
 * Store configuration of this build and the payment state read from the store. The payment
 * state starts unpaid and changes only in refreshPaymentState, from the store's answer or a saved
 * licence file.
 */
public class StoreConfig {

    public enum PaymentType {
        PROMOCODE_PAYMENT,
        CYPAY_PAYMENT
    }

    /** Purchases go through the store; the promo-code dialog is not offered. */
    public static final PaymentType paymentType = PaymentType.CYPAY_PAYMENT;
    public static final boolean paymentsEnabled = true;
    /** Google Play services may be used by this build (Drive backup and upload). */
    public static final boolean storeUsable = true;

    public static final String appPackage = "com.zenvetec.mdscan";
    /** Payload of the licence file that LicenseFile writes and checks. */
    public static final String liteAppPackage = "com.zenvetec.mdscanlite";
    /** Store product of the full version. */
    public static final String fullVersionProduct = "mdscan_full_version";

    /** Dropbox app key of the release; not part of the sources. */
    public static final String apiKey = "";
    public static final String developerLink = "market://search?q=pub:Zenvetec";
    /** Tesseract language packs: <url>4/index.txt, <url>4/<lang>.traineddata.zip, <url>script/...; the default of
     *  SettingsPrefs.getOcrServerUrl (stubs/ocrserver/OcrServer serves them from a folder). */
    public static final String ocrServerUrl = "https://ocr.mdscan.invalid/";
    public static final String ocrScriptUrl = ocrServerUrl + "script/";
    /** Folder under the data root that holds tessdata. */
    public static final String ocrDataFolder = "MDScanOCR";

    /** Package of the S Pen painter app that draws signatures and marks, and its store page. */
    public static final String spainterPackage = "com.zenvetec.spainter";
    public static final String detailsLinkAlt2 = "market://details?id=" + spainterPackage;

    /** How long a rewarded video keeps ads away, counted from rewarded_time. */
    static final long AD_OPT_OUT_PERIOD = 24L * 60 * 60 * 1000;

    private static boolean paid = false;
    /** Ads are shown: unpaid and not opted out by a rewarded video. */
    public static boolean watermarkEnabled = true;
    /** A rewarded video was watched less than AD_OPT_OUT_PERIOD ago; pages get the watermark instead of ads. */
    public static boolean optedOutOfAds = false;

    /**
     * Called once per process by AppEnvironment.initialize: the state is unpaid until
     * refreshPaymentState has asked the store.
     */
    public StoreConfig() {
        paid = false;
        optedOutOfAds = false;
        watermarkEnabled = true;
    }

    /** Re-reads the purchase from the store and the licence file, and the ad opt-out time. */
    public static void refreshPaymentState(Activity activity) {
        paid = StoreBilling.isPurchased(activity, fullVersionProduct)
                || new LicenseFile().checkLicense(activity, 0);

        long rewarded = PreferenceManager.getDefaultSharedPreferences(activity).getLong("rewarded_time", 0);
        long now = System.currentTimeMillis();
        optedOutOfAds = !paid && rewarded != 0 && now >= rewarded && now - rewarded < AD_OPT_OUT_PERIOD;
        watermarkEnabled = !paid && !optedOutOfAds;
    }

    /**
     * True while the feature is LOCKED (not paid for); every caller reads it so. featureId names
     * the feature (R.id.ocr_feature, R.id.read_pdf_feature, R.id.opt_out_ads_watermarks, 0 for the
     * full layout); all of them are unlocked by the one full-version purchase.
     */
    public static boolean isPaidFeatureAllowed(Context context, int featureId) {
        return !paid;
    }

    /** Edition flags of this build (the free edition, with ads and watermarks): the page screen
     *  then uses its menus with the drawing items, and the OCR items and settings are offered. */
    static final boolean showAds = true;
    static final boolean showWatermarks = true;

    public static boolean getShowAds() {
        return showAds;
    }

    public static boolean getShowWatermarks() {
        return showWatermarks;
    }
}
