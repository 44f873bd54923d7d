/*
 * Shows an underlined opt-out label that, once a rewarded video is ready, lets the user confirm in
 * a dialog and then watch that video, and saveOptOutTime records when an opt-out happened.
 * setupAdOptOut keeps its polling Timer in the label's tag so that a later call can cancel it. A
 * background TimerTask asks AdsManager whether the video is loaded and switches to the UI thread
 * to reveal the label.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AdOptOutUtils {
    static void setupAdOptOut(final Activity activity) {
        TextView optOutAds = (TextView) activity.findViewById(R.id.opt_out_ads);
        if (optOutAds == null) return;
        final TextView optOutView = optOutAds;
        // The running Timer is kept in the view's own tag under R.id.opt_out_ads, and cancelling
        // it here stops repeated setup calls from stacking several pollers on the same view.
        Object previousTimer = optOutView.getTag(R.id.opt_out_ads);
        if (previousTimer instanceof Timer) {
            ((Timer) previousTimer).cancel();
        }
        if (!StoreConfig.isPaidFeatureAllowed(activity, R.id.ocr_feature)) {
            optOutView.setVisibility(View.GONE);
            return;
        }
        // The label stays hidden until the poller sees a loaded video, so it cannot be tapped
        // before there is a video to show.
        optOutView.setVisibility(View.GONE);
        final Timer timer = new Timer();
        optOutView.setTag(R.id.opt_out_ads, timer);
        TimerTask task = new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread. isDestroyed exists only from API 17, so older
                // devices rely on isFinishing alone.
                if (activity.isFinishing()
                        || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    timer.cancel();
                    return;
                }
                if (AdsManager.isRewardedVideoLoaded()) {
                    // The timer polls every 500 ms from the start and stops once a video is
                    // loaded or the activity is closed.
                    timer.cancel(); //stop polling
                    // View changes must happen on the UI thread, not on the Timer thread that runs
                    // this task.
                    activity.runOnUiThread( new Runnable(){
                        @Override
                        public void run() {
                            optOutView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
        timer.schedule(task, 0, 500);

        optOutView.setPaintFlags(optOutView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        optOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(R.string.opt_out_ads_text);
                // Only the positive button starts the video; the negative button's empty listener
                // just lets the dialog dismiss.
                alert.setPositiveButton(R.string.opt_out_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AdsManager.showRewardedVideo(activity);
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        });
    }
    static public void saveOptOutTime(Activity activity) {
        // Stores the current wall-clock time in milliseconds through SettingsPrefs.
        SettingsPrefs.setRewardedTime(activity, Calendar.getInstance().getTimeInMillis());
    }
}
