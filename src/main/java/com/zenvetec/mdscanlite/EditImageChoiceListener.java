/*
 * Forwards the index of the chosen dialog item, unchanged, to EditImage.access$100 for the held
 * EditImage.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;

class EditImageChoiceListener implements DialogInterface.OnClickListener {
    final EditImage image;

    EditImageChoiceListener(EditImage image) {
        this.image = image;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditImage.access$100(this.image, which);
    }
}
