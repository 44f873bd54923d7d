/*
 * Lets the user draw a new signature on the drawing screen it inherits and stores it as a PNG file
 * in the app's private storage. onCreate clears the saved and modified flags and points the export
 * plugin at the "_sign" path. When saveSignature runs, it streams the export into a new file and
 * makes that file the current signature.
 */
package com.zenvetec.mdscan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.FileOutputStream;

public class NewSignActivity extends DrawActivity {

    /**
     * Both flags start cleared, so a new drawing counts as neither saved nor modified; onCreate
     * clears them again before the base class builds the screen.
     */
    public NewSignActivity() {
        super();
        signatureSaved = false;
        signatureModified = false;
    }

    @Override
    void saveSignature() {
        // With no export plugin, nothing can be written, so the call returns without creating a
        // file or showing a message.
        if( exportPlugin ==  null )
            return;

        // A fresh name is taken from SignatureFiles on each save, and MODE_PRIVATE below opens it
        // in app-private storage.
        String file_name = SignatureFiles.nextFreePngName(this);

        FileOutputStream fos = null;
        try {
            fos = this.openFileOutput(file_name, android.content.Context.MODE_PRIVATE);

            // The file becomes the current signature, and the activity finishes with RESULT_OK,
            // only when the export reports success; otherwise the file is deleted, a centered
            // toast appears and the user stays here.
            if( exportPlugin.exportTo(fos) ){
                SettingsPrefs.setCurSignature(this, file_name);

                Intent result_intent = new Intent();
                setResult(RESULT_OK, result_intent);
                NewSignActivity.this.finish();
            } else {
                deleteFile(file_name);
                Toast my_toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
                my_toast.setGravity(Gravity.CENTER, 0, 0);
                my_toast.show();
            }

            // These still run after finish(), because finish only ends the activity later; the
            // stream is flushed and closed on both branches.
            fos.flush();
            fos.close();
        }
        catch (Exception e) {
            // Opening, exporting or closing can throw into this block. fos is null only when
            // opening failed, and the file is deleted so no partial signature is kept.
            if( fos != null )
                try { fos.close(); } catch (Exception ignored) { }
            deleteFile(file_name);
            Toast my_toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
            my_toast.setGravity(Gravity.CENTER, 0, 0);
            my_toast.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        signatureSaved = false;
        signatureModified = false;

        super.onCreate(savedInstanceState);        //Create the base activity

        if( exportPlugin != null )
            exportPlugin.setPath("_sign");
    }

}
