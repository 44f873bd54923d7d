/*
 * Maps the save dialog's items to actions: 0 is SAVE and 1 is SAVEPDF, and other items do nothing.
 * A modified image goes through EditImage.access$300; an unmodified one goes through
 * EditImage.access$700.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageSaveListener implements DialogInterface.OnClickListener {
    final EditImage image;

    EditImageSaveListener(EditImage image) {
        this.image = image;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        switch (item) {
            case 0:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.SAVE);
                } else {
                    EditImage.access$700(this.image, EditImageAction.SAVE);
                }
                return;
            case 1:
                if(this.image.modified) {
                    EditImage.access$300(this.image, EditImageAction.SAVEPDF);
                } else {
                    EditImage.access$700(this.image, EditImageAction.SAVEPDF);
                }
                return;
        }
    }
}
