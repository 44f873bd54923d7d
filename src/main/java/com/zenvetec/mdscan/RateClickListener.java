/*
 * Handles the rate button of a dialog in a fixed order: the store page opens first, then the flag
 * is saved if an editor was given, then the dialog closes.
 */
package com.zenvetec.mdscan;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page for rating, stores "dontshowagain" so the prompt does not come back,
 * and closes the dialog.
 */
class RateClickListener implements View.OnClickListener {
    private final Context context;
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;

    RateClickListener(Context c, SharedPreferences.Editor e, Dialog d) {
        context = c;
        editor = e;
        dialog = d;
    }

    @Override
    public void onClick(View view) {
        // The market scheme is handled by a store app, when one is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
        // With a null editor nothing is saved, so the prompt can come back.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            // commit writes synchronously, so the flag is stored before the dialog goes away.
            editor.commit();
        }
        dialog.dismiss();
    }
}
