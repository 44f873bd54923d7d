package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Where the data may live: the scoped-storage rule, moving the data folder between the app's
 * storage volumes, and the check that the PDF autosave folder is still writable.
 */
public abstract class StorageHelper {

    /** Request code of the PDF folder picker that checkPdfAccess opens. */
    static final int requestCodePdfFolder = 13190;

    /** From Android 10 the app writes only to its own folders and to folders the user picked. */
    public static boolean isScopedStorageAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Lets the user pick one of the app's storage volumes (internal, SD card) for the data. */
    public static void showSelectFolderDialog(final Activity activity) {
        final ArrayList<File> roots = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (File root : activity.getExternalFilesDirs(null)) {
            if (root == null)
                continue;
            roots.add(root);
            labels.add(root.getPath());
        }
        final String current = SettingsPrefs.getMdscanDir(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.move_data_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target = roots.get(which).getPath();
                        if (!target.equals(current))
                            moveData(activity, current, target);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The data folder lies outside the app's storage (an SD card folder from before scoped
     * storage): offers to move it into the app's storage.
     */
    public static void showMoveFolderDialog(final Activity activity) {
        final String current = SettingsPrefs.getMdscanDir(activity);
        final File target = activity.getExternalFilesDir(null);
        if (target == null)
            return;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.move_data_text, current, target.getPath()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveData(activity, current, target.getPath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Copies the data folders (the documents, and the PDF and image folders that lie inside the
     * data folder) into target, switches to them, then deletes the old copies. Other files of the
     * old folder, such as the installed OCR packs, stay where the app looks for them.
     */
    private static void moveData(final Activity activity, final String from, final String to) {
        final String[] folders = {AppEnvironment.getProjectsDir(activity), SettingsPrefs.getPdfsDir(activity),
                SettingsPrefs.getPagesDir(activity)};
        new BackgroundTask2(activity) {
            boolean ok;

            @Override
            public void runInBackground() {
                ok = !(to + "/").startsWith(from + "/");
                for (String folder : folders)
                    if (ok && folder.startsWith(from + "/"))
                        ok = copyTree(new File(folder), new File(to + folder.substring(from.length())));
            }

            @Override
            public void onFinished() {
                if (ok) {
                    SettingsPrefs.setMdscanDir(activity, to);
                    String pdfs = SettingsPrefs.getPdfsDir(activity);
                    if (pdfs.startsWith(from + "/"))
                        SettingsPrefs.setPdfsDir(activity, to + pdfs.substring(from.length()));
                    String pages = SettingsPrefs.getPagesDir(activity);
                    if (pages.startsWith(from + "/"))
                        SettingsPrefs.setPagesDir(activity, to + pages.substring(from.length()));
                    for (String folder : folders)
                        if (folder.startsWith(from + "/"))
                            AppUtils.deletePath(folder);
                    Toast.makeText(activity, activity.getString(R.string.move_data_done, to), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.move_data_failed, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private static boolean copyTree(File from, File to) {
        if (from.isDirectory()) {
            if (!to.exists() && !to.mkdirs())
                return false;
            File[] children = from.listFiles();
            if (children != null)
                for (File child : children)
                    if (!copyTree(child, new File(to, child.getName())))
                        return false;
            return true;
        }
        return AppUtils.copyFile(from.getPath(), to.getPath());
    }

    /**
     * With scoped storage, PDFs are autosaved into the folder the user picked. When the app no
     * longer holds write access to it, the autosave is switched off and the user may pick the
     * folder again.
     */
    public static void checkPdfAccess(final Activity activity) {
        if (!isScopedStorageAvailable() || !SettingsPrefs.isAutosaveDev(activity))
            return;
        Uri tree = SettingsPrefs.getPdfsUri(activity);
        if (!"content".equals(tree.getScheme()))
            return;
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions())
            if (permission.getUri().equals(tree) && permission.isWritePermission())
                return;

        SettingsPrefs.setAutosaveDev(activity, false);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.select_pdfs_uri)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, tree);
                        AppUtils.startActivityForResultCompat(activity, intent, requestCodePdfFolder);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Takes the folder picked after checkPdfAccess and switches the autosave back on. */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != requestCodePdfFolder)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            SettingsPrefs.setPdfsUri(activity, uri);
            SettingsPrefs.setAutosaveDev(activity, true);
        }
        return true;
    }
}
