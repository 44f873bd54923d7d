// Stand-in for the ad network SDKs whose fragments lie in the tree (com/appodeal, com/mobclix,
// io/presage, ...) and can't be built here. It shows plain placeholders instead of ads and reports
// what a network reports: initialised, ad loaded, ad closed, reward earned, consent required.
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AdNetwork {

    public interface AdListener {
        void onLoaded();

        void onClosed();
    }

    public interface RewardListener extends AdListener {
        void onRewarded();
    }

    public interface ConsentListener {
        void onConsentResult(boolean personalized);
    }

    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AdNetwork() {
    }

    /** Whether the user's region needs a consent form before personalised ads. */
    public static boolean isConsentRequired(Context context) {
        return CONSENT_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
    }

    public static void showConsentForm(Activity activity, final ConsentListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Ads: personalised or not personalised?")
                .setCancelable(false)
                .setPositiveButton("Personalised", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConsentResult(true);
                    }
                })
                .setNegativeButton("Not personalised", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConsentResult(false);
                    }
                })
                .show();
    }

    /** A banner placeholder: a grey strip labelled "Ad". */
    public static View createBanner(Context context) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return banner;
    }

    /** Interstitials and rewarded videos "load" at once and report it on the main thread. */
    public static void load(final AdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded();
            }
        });
    }

    public static void showInterstitial(Activity activity, final AdListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onClosed();
                    }
                })
                .show();
    }

    /** The video placeholder grants the reward when it is watched to the end (OK). */
    public static void showRewardedVideo(Activity activity, final RewardListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Video ad")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onRewarded();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onClosed();
                    }
                })
                .show();
    }
}
