/*
 * View click listener that dismisses the dialog given at construction, no matter which view was
 * clicked.
 */
package com.zenvetec.mdscan;

import android.app.Dialog;
import android.view.View;

class DismissDialogClickListener implements android.view.View.OnClickListener {
    private final Dialog dialog;

    DismissDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
