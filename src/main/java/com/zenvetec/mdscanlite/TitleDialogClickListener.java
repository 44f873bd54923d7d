/*
 * On confirm, renames the current document to the text that was entered and sets the screen title
 * to the current title and name joined by a comma.
 */
package com.zenvetec.mdscanlite;

import android.content.DialogInterface;
import android.widget.EditText;

class TitleDialogClickListener implements DialogInterface.OnClickListener {
    final Pages pages;
    private final EditText titleInput;

    TitleDialogClickListener(Pages pages, EditText titleInput) {
        this.pages = pages;
        this.titleInput = titleInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String title = titleInput.getText().toString();
        MDScanActivity.getCurrentDoc().rename(title);
        pages.setTitle(MDScanActivity.getCurrentTitle() + ", " + MDScanActivity.getCurrentName());
    }
}
