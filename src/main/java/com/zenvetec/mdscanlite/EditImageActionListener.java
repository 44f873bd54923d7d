/*
 * Dialog button handler that first calls saveChanges on the EditImage and only then passes its
 * stored action to EditImage.access$700, so the save always runs before the action is handed on.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageActionListener implements DialogInterface.OnClickListener {
    final EditImage image;
    private final EditImageAction action;

    EditImageActionListener(EditImage image, EditImageAction action) {
        this.image = image;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.image.saveChanges();
        EditImage.access$700(this.image, this.action);
    }
}
