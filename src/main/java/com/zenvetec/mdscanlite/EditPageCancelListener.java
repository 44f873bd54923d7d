/*
 * Dialog button handler for an EditPage with an empty onClick body, so a click leaves the page
 * unchanged.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditPageCancelListener implements DialogInterface.OnClickListener {
    final EditPage page;

    EditPageCancelListener(EditPage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
