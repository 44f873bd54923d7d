/*
 * Asks once, through a non-cancelable dialog, whether RaltaTia is allowed, and stores the answer
 * through SettingsPrefs. The "opensignalasked" flag in the default preferences records that the
 * question was asked. On later calls an allowed answer starts RaltaTiaHelper and calls
 * onRaltaTiaAllowed. Agreeing in the dialog also asks PermissionHelper for boot permissions, using
 * the given anchor view.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zenvetec.mdscanlite.R;

/**
 * A one-time consent prompt. Later calls act on the stored answer. While shouldAskRaltaTia
 * returns false, showRaltaTiaPrompt returns at once.
 */
abstract public class RaltaTiaPrompt {

    static boolean shouldAskRaltaTia(Context context) {
        return false;
    }

    public static void showRaltaTiaPrompt(final Activity activity, final View anchor) {
        if(!shouldAskRaltaTia(activity)) return;

        // When the user was asked before and refused, this branch runs nothing; onRaltaTiaDenied
        // is not called here.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("opensignalasked", false))  {
            if (SettingsPrefs.isRaltaTia(activity)) {
                RaltaTiaHelper.onActivityStart(activity);
                onRaltaTiaAllowed(activity);
            }
        }
        else {
            // The flag is committed before the dialog opens, so the prompt won't appear again even
            // if the app closes without an answer. From then on, calls take the stored-answer
            // branch.
            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor2.putBoolean("opensignalasked", true);
            editor2.commit();

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.raltatia);
            // Neither the back key nor a tap outside closes it, so only the two buttons end the
            // dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // The string is parsed as HTML, and LinkMovementMethod makes its links tappable in the
            // TextView.
            Spanned text = Html.fromHtml(activity.getString(R.string.raltatia_start));

            TextView tv = dialog.findViewById(R.id.textView);
            tv.setText(text);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            dialog.findViewById(R.id.refuse).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingsPrefs.setRaltaTia(activity, false);
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On agree, neither RaltaTiaHelper nor onRaltaTiaAllowed runs in this call;
                    // they run on the next call through the first branch.
                    SettingsPrefs.setRaltaTia(activity, true);
                    dialog.dismiss();

                    PermissionHelper.requestBootPermissions(activity, anchor);
                }
            });
            dialog.show();
        }
    }


    public static void onRaltaTiaAllowed(Activity activity) {

    }

    public static void onRaltaTiaDenied(Activity activity) {

    }
}
