/*
 * Holds a reference to a PrintDialogActivity, set once when the holder is built.
 */
package com.zenvetec.mdscan;

final class PrintDialogHolder {
    final PrintDialogActivity activity;

    PrintDialogHolder(PrintDialogActivity activity) {
        this.activity = activity;
    }
}
