/*
 * Dialog button handler for an EditImage whose onClick body is empty, so a click changes no editor
 * state.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageCancelListener implements DialogInterface.OnClickListener {
    final EditImage image;

    EditImageCancelListener(EditImage image) {
        this.image = image;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
