/*
 * On a back press or app exit, may show a dialog pointing to the developer's store page, then
 * carries on with exitApp or defaultBackPressed. A call counter and the time of the first call are
 * kept in the "moresoft" preferences. The dialog appears once the counter reaches 5 and at least
 * three days have passed since that first call. It never appears again once "ms_dontshowagain" is
 * set. When the dialog is shown, the exit or back step is left to its buttons instead of running
 * at once.
 */
package com.zenvetec.mdscan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenvetec.mdscanlite.R;

public abstract class MoreSoftPrompt {

    public static void maybeShowPrompt(final MainActivity activity, final boolean finishapp )  {

        // Without a developer link there is nothing to show, so the caller's action runs directly.
        if (StoreConfig.developerLink == null) {
            if (finishapp)
                activity.exitApp();
            else
                activity.defaultBackPressed();
            return;
        }

        boolean shown = false;
        SharedPreferences prefs = activity.getSharedPreferences("moresoft", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("ms_dontshowagain", false)) {
            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long ms_launch_count = prefs.getLong("ms_launch_count", 0) + 1;
            // The counter rises on every call until the prompt is turned off.
            editor.putLong("ms_launch_count", ms_launch_count);

            // Get date of first launch
            long ms_date_firstlaunch = prefs.getLong("ms_date_firstlaunch", 0);
            // The first-call time is already stored by the time the count reaches 5, since the
            // first call stores it and the count then is only 1.
            if (ms_launch_count >= 5) {
                if (System.currentTimeMillis() >= ms_date_firstlaunch + (86400000l * 3)) {   // 3 days, 1 day = 86400000 ms
                    showPromptDialog(activity, editor, finishapp);
                    shown = true;
                }
            }

            // Only the first call records the time, so later calls measure three days from it.
            if (ms_date_firstlaunch == 0)
                editor.putLong("ms_date_firstlaunch", System.currentTimeMillis());

            // Commits the new counter even when the dialog is shown; the buttons commit the same
            // editor again with their own changes.
            editor.commit();

            // When the dialog is up, its buttons decide whether to exit or go back.
            if (!shown) {
                if (finishapp)
                    activity.exitApp();
                else
                    activity.defaultBackPressed();
            }
        }
        else {
            if (finishapp)
                activity.exitApp();
            else
                activity.defaultBackPressed();
        }
    }


    public static void showPromptDialog(final MainActivity activity, final SharedPreferences.Editor editor, final boolean finishapp) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.moresoft_label));
        builder.setMessage(activity.getString(R.string.askmoresoft));
        builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Any exception from opening the link is ignored; this button does not call
                    // exitApp or defaultBackPressed.
                    activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(StoreConfig.developerLink)));

                    if (editor != null) {
                        editor.putBoolean("ms_dontshowagain", true);
                        editor.commit();
                    }                 } catch (Exception e) {
                }
            }
        });
        builder.setNeutralButton(activity.getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resetting the counter means five more calls before the next prompt. The
                // first-call time is kept, so the three-day condition is already met then.
                editor.putLong("ms_launch_count", 0);
                editor.commit();
                if (finishapp)
                    activity.exitApp();
                else
                    activity.defaultBackPressed();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.norate), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
                try {
                    if (editor != null)
                    {
                        // Turns the prompt off for good; maybeShowPrompt then skips straight to
                        // the caller's action.
                        editor.putBoolean("ms_dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                    if (finishapp)
                        activity.exitApp();
                    else
                        activity.defaultBackPressed();
                } catch ( Exception ignored ) { }

            }
        });

        builder.show();
    }


}
