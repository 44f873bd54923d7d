package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.zenvetec.mdscanlite.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the page images of the open document into a folder the user chooses: showSaveDialog
 * opens the system's folder chooser, and handleTreeResult copies every page JPEG into the chosen
 * folder, named after the document as shared images are ("Title Page 1.jpg", ...).
 */
public class SaveImagesDialog {
    static final int requestCodeTree = 13120;

    public static void showSaveDialog(Fragment fragment) {
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        AppUtils.startFragmentForResultCompat(fragment, tree, requestCodeTree);
    }

    /**
     * Returns false for a result of another request, so the caller's other handlers get it.
     */
    public static boolean handleTreeResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCodeTree)
            return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return true;

        final DocumentFile folder = DocumentFile.fromTreeUri(activity, data.getData());
        final ScanDocument document = ScanDocument.getInstance();
        new BackgroundTask2(activity) {
            int saved = 0;

            @Override
            public void runInBackground() {
                int count = document.getPageCount();
                for (int i = 0; i < count; i++) {
                    String name = document.getSafeTitle() + " Page " + Integer.toString(i + 1);
                    DocumentFile file = folder.createFile("image/jpeg", name);
                    if (file != null && copy(activity, document.getPageClamped(i).pagePath(), file.getUri()))
                        saved++;
                }
            }

            @Override
            public void onFinished() {
                Toast.makeText(activity, activity.getString(R.string.images_saved, saved), Toast.LENGTH_LONG).show();
            }
        };
        return true;
    }

    private static boolean copy(Context context, String path, Uri target) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = context.getContentResolver().openOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
