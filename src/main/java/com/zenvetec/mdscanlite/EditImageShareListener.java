/*
 * Maps the share dialog's item indices to actions. A modified image is routed through
 * EditImage.access$300 and an unmodified one through EditImage.access$700; indices outside 0 to 4
 * are ignored.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageShareListener implements DialogInterface.OnClickListener {
    final EditImage image;

    EditImageShareListener(EditImage image) {
        this.image = image;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The item order differs from the enum order: 0 SEND, 1 PRINT, 2 SENDPDF, 3 SENDZIP, 4
        // PRINTPDF. Example: item 1 with edits calls access$300 with PRINT. If the dialog's items
        // are reordered, these cases must change to match.
        switch (item) {
            case 0:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.SEND);
                }else {
                    EditImage.access$700(this.image, EditImageAction.SEND);
                }
                return;
            case 1:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.PRINT);
                }else {
                    EditImage.access$700(this.image, EditImageAction.PRINT);
                }
                return;
            case 2:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.SENDPDF);
                }else {
                    EditImage.access$700(this.image, EditImageAction.SENDPDF);
                }
                return;
            case 3:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.SENDZIP);
                }else {
                    EditImage.access$700(this.image, EditImageAction.SENDZIP);
                }
                return;
            case 4:
                if(image.modified) {
                    EditImage.access$300(this.image, EditImageAction.PRINTPDF);
                }else {
                    EditImage.access$700(this.image, EditImageAction.PRINTPDF);
                }
                return;
        }
    }
}
