/*
 * Dialog button handler that passes its stored action straight to EditImage.access$700, without
 * the saveChanges call that EditImageActionListener makes first.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageDeferredListener implements DialogInterface.OnClickListener {
    final EditImage image;
    private final EditImageAction action;

    EditImageDeferredListener(EditImage image, EditImageAction action) {
        this.image = image;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        EditImage.access$700(this.image, this.action);
    }
}
