/*
 * The option index is mapped to an action: 0 sends a PDF, 1 zips and sends, and 2 prints. Any
 * other index does nothing, so the order of the dialog items must match these cases.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

/**
 * Dispatches the chosen dialog option to MDScanActivity.
 */
class MenuDialogClickListener implements DialogInterface.OnClickListener {
    final Pages pages;

    MenuDialogClickListener(Pages pages) {
        this.pages = pages;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                MDScanActivity.sendPdf(pages);
                break;
            case 1:
                MDScanActivity.zipAndSend(pages);
                break;
            case 2:
                MDScanActivity.printPdf(pages);
                break;
        }
    }
}
