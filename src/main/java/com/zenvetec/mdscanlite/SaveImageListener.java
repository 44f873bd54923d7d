/*
 * Copies the current page's image to a named JPEG in the external pages directory and stamps the
 * copy's EXIF DateTime with the source file's modification time. It then notifies through
 * SavedFileNotifier and shows the saved path.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.content.DialogInterface;
import android.media.ExifInterface;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

class SaveImageListener implements DialogInterface.OnClickListener {
    final EditImage image;
    private final EditText nameText;
    private final Context context;

    SaveImageListener(EditImage image, EditText editText, Context context) {
        this.image = image;
        this.nameText = editText;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String name = this.nameText.getText().toString();
        // The typed name is used as is. Example: "receipt" gives the directory string followed by
        // "receipt.jpg"; an empty name gives ".jpg".
        String dst = new StringBuilder(String.valueOf(MDScanActivity.getExternalPagesDir(this.context))).append(name).append(".jpg").toString();
        new FileCopier(this.image.currentPage.getPath(), dst);
        File f = new File(this.image.currentPage.getPath());
        // File.lastModified returns 0 when the file does not exist, which would give the epoch as
        // the date.
        Date date = new Date(f.lastModified());
        try {
            ExifInterface exif = new ExifInterface(dst);
            // The pattern follows the EXIF date layout, with colons in the date part.
            exif.setAttribute("DateTime", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new SavedFileNotifier(this.context, new File(dst));
        String msg = this.image.getString(R.string.filesaved);
        MessageToaster.show(this.image, new StringBuilder(String.valueOf(msg)).append(dst).toString(), 1, false);
    }
}
