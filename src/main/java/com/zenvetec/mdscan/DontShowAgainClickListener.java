/*
 * Dialog button handler that stores the "dontshowagain" preference as true and commits it, then
 * dismisses the dialog.
 */
package com.zenvetec.mdscan;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

class DontShowAgainClickListener implements View.OnClickListener {
    private final SharedPreferences.Editor editor;
    private final Dialog dialog;

    DontShowAgainClickListener(SharedPreferences.Editor e, Dialog d) {
        editor = e;
        dialog = d;
    }

    @Override
    public void onClick(View view) {
        // With a null editor nothing is stored, but the dialog still closes.
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
