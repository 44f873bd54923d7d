package com.zenvetec.mdscan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetec.mdscanlite.R;

import ads.AdNetwork;

/**
 * The app's side of the ad network: banner into R.id.adsplace, interstitial, the rewarded video
 * that opts out of ads, and the consent form where the network asks for one.
 */
public abstract class AdsManager {

    /** 0 until initAds has set up the network; the screens hide the ad place while it is 0. */
    public static int adProvider = 0;
    static final int PROVIDER_NETWORK = 1;

    private static boolean interstitialLoaded;
    private static boolean rewardedVideoLoaded;

    public static void initAds(final Activity activity) {
        adProvider = PROVIDER_NETWORK;

        boolean consentRequired = AdNetwork.isConsentRequired(activity);
        SettingsPrefs.setGdpr(activity, consentRequired);
        if (consentRequired && SettingsPrefs.getGdprConsent(activity) == -1)
            requestConsent(activity, null, false);

        if (StoreConfig.watermarkEnabled)
            loadInterstitial();
        // The rewarded video is offered (AdOptOutUtils) only while the features are locked.
        if (StoreConfig.isPaidFeatureAllowed(activity, R.id.ocr_feature))
            loadRewardedVideo();
    }

    /** Puts a banner into the activity's R.id.adsplace once its views are laid out. */
    public static void showBanner(final Activity activity) {
        if (adProvider == 0 || activity == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View place = activity.findViewById(R.id.adsplace);
                if (!(place instanceof ViewGroup) || activity.isFinishing())
                    return;
                ViewGroup group = (ViewGroup) place;
                group.removeAllViews();
                group.addView(AdNetwork.createBanner(activity));
            }
        });
    }

    public static void showInterstitial(Activity activity) {
        if (adProvider == 0 || activity == null || !interstitialLoaded)
            return;
        interstitialLoaded = false;
        AdNetwork.showInterstitial(activity, new AdNetwork.AdListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onClosed() {
                loadInterstitial();
            }
        });
    }

    public static boolean isRewardedVideoLoaded() {
        return rewardedVideoLoaded;
    }

    /** A watched video stores the opt-out time, which refreshPaymentState turns into no ads. */
    public static void showRewardedVideo(final Activity activity) {
        if (!rewardedVideoLoaded)
            return;
        rewardedVideoLoaded = false;
        AdNetwork.showRewardedVideo(activity, new AdNetwork.RewardListener() {
            @Override
            public void onRewarded() {
                AdOptOutUtils.saveOptOutTime(activity);
                StoreConfig.refreshPaymentState(activity);
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onClosed() {
                loadRewardedVideo();
            }
        });
    }

    /**
     * Shows the consent form when the network asks for consent, or always when force is set (the
     * settings entry). The answer is stored as gdprconsent (1 personalised, 0 not) and
     * show_no_person_ads.
     */
    public static void requestConsent(final Activity activity, View anchor, boolean force) {
        if (!force && !AdNetwork.isConsentRequired(activity))
            return;
        AdNetwork.showConsentForm(activity, new AdNetwork.ConsentListener() {
            @Override
            public void onConsentResult(boolean personalized) {
                SettingsPrefs.setGdprConsent(activity, personalized ? 1 : 0);
                SettingsPrefs.setShowNoPersonAds(activity, !personalized);
            }
        });
    }

    private static void loadInterstitial() {
        AdNetwork.load(new AdNetwork.AdListener() {
            @Override
            public void onLoaded() {
                interstitialLoaded = true;
            }

            @Override
            public void onClosed() {
            }
        });
    }

    private static void loadRewardedVideo() {
        AdNetwork.load(new AdNetwork.AdListener() {
            @Override
            public void onLoaded() {
                rewardedVideoLoaded = true;
            }

            @Override
            public void onClosed() {
            }
        });
    }
}
