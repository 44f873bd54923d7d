/*
 * Dialog button listener with an empty click handler, for a button that needs no action of its
 * own; it keeps the Pages screen reference.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener {
    final Pages pages;

    CloseClickListener(Pages pages) {
        this.pages = pages;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
