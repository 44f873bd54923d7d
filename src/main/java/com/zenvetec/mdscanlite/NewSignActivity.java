/*
 * Extends DrawActivity with auto-fit width and height turned off and "_sign" set as the painter's
 * name suffix. Saving writes the painter's output to a new private app file, records that name as
 * the last file and returns RESULT_OK. If the save fails, a toast is shown and the screen stays
 * open.
 */
package com.zenvetec.mdscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.FileOutputStream;

public class NewSignActivity extends DrawActivity {

    public NewSignActivity() {
        super();
        autoFitWidth = false;
        autoFitHeight = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set again right before super.onCreate so that both flags are false when the base
        // onCreate runs.
        autoFitWidth = false;
        autoFitHeight = false;
        super.onCreate(savedInstanceState);
        if (painter != null) {
            painter.setNameSuffix("_sign");
        }
    }

    @Override
    void saveAndFinish() {
        // With no painter, nothing is written and no result is set.
        if (painter != null) {
            String name_copy = FileNamer.newName(this);

            // Store the image data in a private file.
            FileOutputStream fos = null;
            try {
                fos = openFileOutput(name_copy, MODE_PRIVATE);
                // On success, the new name becomes the last file and an empty RESULT_OK intent is
                // set before finishing. On a false return, only the cannot-save toast appears.
                if (painter.save(fos)) {
                    Preferences.setLastFile(this, name_copy);

                    // setResult
                    Intent data = new Intent();
                    int result = RESULT_OK;
                    setResult(result, data);

                    // finish
                    finish();
                } else {
                    Toast toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // Reached in both cases, since finish() does not stop this method, so the stream
                // is flushed and closed after either outcome.
                fos.flush();
                fos.close();
            } catch (Exception e) {
                // Any exception, from opening, saving, flushing or closing, closes the stream if
                // it was opened and shows the same cannot-save toast.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
                Toast toast = Toast.makeText(this, getString(R.string.cannotSaveFileMessage), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
