/*
 * Handles the dialog's OK button. It validates the name field, builds the target path from the
 * dialog's current directory, and checks that path against the mode. On failure it shows an error
 * toast; on success it reports the path through the dialog's listener and then dismisses the
 * dialog. In folder modes the typed name is ignored and the current directory itself is returned.
 */
package fileselector;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.File;

public class SaveLoadClickListener implements View.OnClickListener {


    private final FileSelectorMode mode;
    private final FileSelectorDialog dialog;
    private final Context context;


    public SaveLoadClickListener(FileSelectorMode mode, FileSelectorDialog dialog, Context context) {
        this.mode = mode;
        this.dialog = dialog;
        this.context = context;
    }


    /// validates the requested file name, given the mode.
    // name may be a file name (SAVE,LOAD) or path (FOLDER)
    // in FOLDER mode, the dialog shows all the folders anyway.
    boolean validateName(String name) {

        // Folder modes accept any name, even an empty one; other modes reject an empty name with
        // an alert and stop the click.
        boolean ok = true;
        if (FileSelectorDialog.isFolderMode(mode)) {

        } else if (name.length() == 0) {

            AlertDialog.Builder alert;
            alert = new AlertDialog.Builder(context);
            alert.setMessage(R.string.fileNameFirstMessage);
            alert.setNeutralButton(android.R.string.ok, null);
            alert.show();

            ok = false;

        }
        return ok;
    }

    public void onClick(View v) {


        String fileName = dialog.getFileName();
        if (!validateName(fileName)) {
            return;
        }

        String absPath;
        // Example: current directory /sdcard/Scans with name "a.jpg" gives /sdcard/Scans/a.jpg in
        // SAVE or LOAD, and just /sdcard/Scans in folder modes.
        if (FileSelectorDialog.isFolderMode(mode)) {
            absPath = dialog.getCurrentDir().getAbsolutePath();
        } else {
            absPath = dialog.getCurrentDir().getAbsolutePath() + File.separator + fileName;
        }

        // check requested file name
        final File selectedFile = new File(absPath);

        // Zero means no error. SAVE accepts a new file or an existing writable one, LOAD needs an
        // existing readable file, and folder modes accept a missing path or an existing writable
        // one.
        int errormsg = 0;
        switch (mode) {
            case SAVE:
                if (selectedFile.exists()) {
                    if (!selectedFile.canWrite()) {
                        errormsg = R.string.cannotSaveFileMessage;
                    }
                }
                break;
            case LOAD:
                if (!selectedFile.exists()) {
                    errormsg = R.string.missingFile;
                } else if (!selectedFile.canRead()) {
                    errormsg = R.string.accessDenied;
                }
                break;
            default:
                if (! selectedFile.exists()){
                    // nothing to check for a new folder
                } else if (!selectedFile.canWrite()) {
                    errormsg = R.string.cannotSaveFileMessage;
                }
                break;
        }


        // On error the dialog stays open so the user can change the name or folder.
        if (errormsg != 0) {
            Toast toast = Toast.makeText(
                    context,
                    errormsg,
                    Toast.LENGTH_SHORT
                    );
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {

            // return result via listener
            dialog.listener.onFileSelected(absPath, dialog.isInStorage(absPath));

            // Dismissed only after the listener has received the path and the storage flag.
            dialog.dismiss();
        }

    }




}
