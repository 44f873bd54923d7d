/*
 * Dialog button listener whose click handler is empty, so the button triggers no action of its
 * own; it keeps the Pages screen reference.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener {
    final Pages pages;

    IgnoreClickListener(Pages pages) {
        this.pages = pages;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
