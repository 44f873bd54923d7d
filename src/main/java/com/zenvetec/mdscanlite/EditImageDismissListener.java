/*
 * Dialog click handler for an EditImage; its onClick body is empty, so clicking leaves the editor
 * unchanged.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageDismissListener implements DialogInterface.OnClickListener {
    final EditImage image;

    EditImageDismissListener(EditImage image) {
        this.image = image;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
    }
}
