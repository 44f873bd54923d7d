/*
 * Shows a promotional dialog when OCR is enabled and the user has not opted out, then closes it by
 * itself about six seconds later. Tapping the title runs the OCR resume hook and closes the
 * dialog. Ticking the checkbox stores the opt-out, so later constructions return early. Failures
 * inside the build-and-show block and inside the click and timer callbacks are swallowed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvetec.mdscanlite.R;

/**
 * Dialog that shows "buy this app" messages.
 */

public class BuyToastDialog {
    /**
     * Stays null when the constructor returns early; the title click handler reads it once the
     * dialog exists.
     */
    AlertDialog dialog = null;
    /**
     * Two-phase flag for the auto-close runnable: false means the next run arms the timer, and
     * true means the next run dismisses the dialog.
     */
    private boolean toggled = false;

    public BuyToastDialog(final Activity activity) {

        if (!OcrActivityHooks.isOcrEnabled(activity))
            return;

        if (SettingsPrefs.isDontShowBuyToast(activity))
            return;

        final View messageView = activity.getLayoutInflater().inflate(R.layout.buy_toast, null);
        TextView title = (TextView) messageView.findViewById(R.id.title);
        title.setClickable(true);
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    OcrActivityHooks.onResumeHook(activity);
                    dialog.dismiss();
                } catch (Throwable ignored) {
                }
            }
        });
        CheckBox checkbox = (CheckBox) messageView.findViewById(R.id.dontshow);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Writes on every change, so unticking the box clears the opt-out again.
                SettingsPrefs.setDontShowBuyToast(activity, isChecked);
            }
        });

        AlertDialog.Builder builder;
        try {
            builder = new AlertDialog.Builder(activity);


            builder.setView(messageView).
                    setCancelable(true);

            dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

            // Skips showing on an activity that is finishing, since no window can be attached to
            // it.
            if (activity.isFinishing())
                return;

            dialog.show();

            final Handler handler = new Handler();
            // The runnable runs twice. Its first run sets toggled and reposts itself 6000 ms later
            // on the handler. That second run dismisses the dialog and resets the flag, so the
            // cycle ends.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (!toggled) {
                            toggled = true;
                            handler.postDelayed(this, 6000);
                        } else {
                            dialog.dismiss();
                            handler.removeCallbacks(this);
                            toggled = false;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
