/*
 * Builds, restores and hands off zip backups of the app's data folder. For a backup, a worker
 * thread first counts the files when a progress dialog is shown, deleting stray _dt markers as it
 * goes. It then zips each file followed by an 8-byte "_dt" entry that holds the file's
 * modification time, and reports to the dialog through a Handler as MSG_PROGRESS and MSG_DONE. On
 * MSG_DONE the zip path in the static backupPath goes to the chosen target. A restore unzips a
 * stream into a cache folder and merges its .Projects tree into the device projects, importing
 * unknown projects or scans under new names and replacing a known scan only when the backup's _dt
 * time is newer. The document-picker route ends in handleActivityResult, which relies on the
 * backupPath left by the last startBackup.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zenvetec.mdscanlite.R;

import fileselector.FileSelectionListener;
import fileselector.FileSelectorDialog;
import fileselector.FileSelectorMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager2 {

    /**
     * Message codes that worker threads post to the Handler built in startBackup or
     * restoreWithProgress.
     */
    final int MSG_DONE = 0;
    final int MSG_PROGRESS = 1;
    final int MSG_ERROR = 2;
    /**
     * Path of the last zip written by startBackup. It is static so that the static
     * handleActivityResult can copy it once the save picker returns. It is reset to "" on cancel
     * or failure, and the MSG_DONE branch reads an empty path as no backup.
     */
    private static String backupPath;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Set by the progress dialog's Cancel button and checked by countFiles, zipDirectory and
     * restoreFromStream between files, so a cancel takes effect only at a file boundary.
     */
    private boolean cancelled = false;
    /**
     * totalFiles is filled by countFiles before zipping, and processedFiles rises once per zipped
     * file; their ratio drives the progress percentage.
     */
    private int totalFiles;
    private int processedFiles;

    /**
     * Held by updateBackup for its whole check-and-rebuild, so two calls never rebuild the
     * automatic zip at the same time.
     */
    private static Object lock = new Object();
    static boolean backupInProgress;

    /**
     * Where a finished backup goes, chosen in the MSG_DONE switch of startBackup; for a restore it
     * only decides whether the Google Drive helper is reset.
     */
    enum BackupTarget {
        BACKUP_STORE,
        BACKUP_STORE_SEND,
        BACKUP_DROPBOX,
        BACKUP_GOOGLE_DRIVE,
        BACKUP_ONE_DRIVE,
        BACKUP_WEBDAV,
        BACKUP_YANDEX_DRIVE
    }

    /**
     * Asks the system document picker to create a zip named MDScan3Backup.zip. The chosen Uri
     * comes back in handleActivityResult under requestCodeSaveBackup, which copies backupPath into
     * it.
     */
    private void requestCreateBackup(Activity activity, String filePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, "MDScan3Backup.zip");
            String initUri = Environment.getExternalStorageDirectory().getPath();
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(initUri)));
            AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeSaveBackup);
        } catch (Exception e) {
            // fall back to copying the backup into external storage
            String oldPathName = filePath;
            // If the picker cannot be started, a background task copies the zip to the external
            // storage root instead, and a toast then shows that path.
            String newPathName = Environment.getExternalStorageDirectory().getPath() + "/" + "MDScan3Backup.zip";
            new BackgroundTask2(activity) {
                @Override
                public void runInBackground() {
                    AppUtils.copyFile(oldPathName, newPathName);
                }
                @Override
                public void onFinished() {
                    Context context = activity;
                    Toast toast = Toast.makeText(context,
                            activity.getString(R.string.backup_store_as) + " " + newPathName,
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            };
        }
    }

    /**
     * Extracts every entry under outputFolder, creating parent folders on demand. Closing the
     * ZipInputStream at the end also closes ins, but that close is reached only when no exception
     * is thrown.
     */
    public final static void unzip(InputStream ins, File outputFolder) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(ins));
        ZipEntry zipEntry = null;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            File file = new File(outputFolder, zipEntry.getName());

            // Check that the file within the zip archive resides in the output folder.
            String canonicalPath = file.getCanonicalPath();
            // Canonical paths resolve ".." and links, so an entry named "../x" resolves outside
            // outputFolder and aborts the whole extraction with an IOException. Appending the
            // separator stops a sibling folder such as "MDScan2" from passing as inside "MDScan".
            String canonicalID = outputFolder.getCanonicalPath();
            if (!canonicalPath.equals(canonicalID) && !canonicalPath.startsWith(canonicalID + File.separator))
                throw new IOException();

            // A directory entry that is not yet on disk becomes a folder; otherwise the entry's
            // bytes are written to a file, truncating any file already there.
            if (zipEntry.isDirectory() && !file.exists()) { // if is dir and not exist

                file.mkdirs();

            } else {

                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();

                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                try {

                // Reads from a ZipInputStream stop at the end of the current entry, so this loop
                // copies exactly one entry.
                byte[] buff = new byte[8192];
                int len;
                while (-1 != (len = zipInputStream.read(buff))) {
                    outputStream.write(buff, 0, len);
                }

                } finally {
                    outputStream.close();
                }
            }
        }
        zipInputStream.close();
    }

    /**
     * Recursively writes each regular file under folder as an entry named relative to rootPath,
     * followed by a companion entry whose name adds "_dt". Files already ending in "_dt" are
     * skipped, so leftover markers are not zipped as data.
     */
    private void zipDirectory(File folder, File rootPath, ZipOutputStream zipOutputStream, Handler handler) throws IOException {

        if (cancelled)
            return;

        // listFiles returns null for an unreadable folder or a non-directory, and such a folder is
        // simply skipped.
        File files[] = folder.listFiles();

        if (files == null)
            return;

        byte[] buffer = new byte[8192];

        for (int i = 0; i < files.length; i++) {
            if (cancelled)
                return;

            if (files[i].isDirectory()) {
                zipDirectory(files[i], rootPath, zipOutputStream, handler);
            } else if (!isTimestampFile(files[i])) {
                FileInputStream fileInputStream = new FileInputStream(files[i]);
                try {

                // Strips rootPath plus one separator character: a root of "/data/md" and a file
                // "/data/md/.Projects/p/s/page.jpg" give the entry ".Projects/p/s/page.jpg".
                ZipEntry entry = new ZipEntry(files[i].getPath().substring(rootPath.getPath()
                        .length() + 1));

                zipOutputStream.putNextEntry(entry);

                int len;
                while (-1 != (len = fileInputStream.read(buffer))) {
                    zipOutputStream.write(buffer, 0, len);
                }

                // add the timestamp to the zip

                ZipEntry entry2 = new ZipEntry(files[i].getPath().substring(rootPath.getPath()
                        .length() + 1) +
                        "_dt");

                // ByteBuffer is big-endian by default, so these 8 bytes hold lastModified in
                // milliseconds in the form restoreScanIfNewer reads back with getLong.
                zipOutputStream.putNextEntry(entry2);

                long dt = files[i].lastModified();
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byteBuffer.putLong(dt);
                zipOutputStream.write(byteBuffer.array(), 0, byteBuffer.array().length);

                } finally {
                    fileInputStream.close();
                }
                // Progress is posted only when a dialog exists, so the headless zip built by
                // updateBackup sends no messages.
                processedFiles++;

                if (progressDialog != null && handler != null)
                    handler.sendEmptyMessage(MSG_PROGRESS);
            }
        }
    }

    /**
     * Returns true when it has taken the result, and that includes any non-OK result whatever its
     * request code. It returns false only for an OK result with a request code it does not know.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return true;
        if (requestCode == AppEnvironment.requestCodeSaveBackup) {
            Uri uri = data.getData();
            if (uri == null)
                return true;
            ContentResolver resolver = activity.getContentResolver();
            try {
                // The Uri's output stream is opened on the calling thread, so a failure to open it
                // reaches the catch below and the error dialog. The copy and the close run inside
                // the background task.
                OutputStream os = resolver.openOutputStream(uri);
                new BackgroundTask2(activity) {
                    boolean failed = false;
                    @Override
                    public void runInBackground() {
                        // Copies from backupPath, which startBackup must have set before the
                        // picker was launched.
                        if (!AppUtils.copyFileTo(backupPath, os)) {
                            failed = true;
                        }
                        try {
                            os.close();
                        } catch (Exception e) {

                        }
                    }
                    @Override
                    public void onFinished() {
                        // The name comes from the document provider; when the provider gives none
                        // or an empty one, the Uri's last path segment is shown instead.
                        DocumentFile dl = DocumentFile.fromSingleUri(activity, uri);
                        String name = (dl != null) ? dl.getName() : null;
                        if (name == null || name.length()==0) {
                            name = uri.getLastPathSegment();
                        }
                        Context context = activity;
                        Toast toast = Toast.makeText(context,
                                (failed ?
                                        context.getString(R.string.error_backup) :
                                activity.getString(R.string.backup_store_as) + " " + name
                                ),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getLocalizedMessage();
                AppEnvironment.showError(activity);
            }
            return true;
        }
        // Result of the restore picker: the opened stream passes to a new manager, whose handler
        // closes it when the restore ends.
        if (requestCode == AppEnvironment.requestCodeOpenBackup) {
            Uri uri = data.getData();
            ContentResolver resolver = activity.getContentResolver();
            try {
                final InputStream is = resolver.openInputStream(uri);
                BackupManager2 bm2 = new BackupManager2();
                bm2.restoreWithProgress(activity, is, BackupTarget.BACKUP_STORE);
            } catch (Exception e) {
                e.printStackTrace();
                AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FILE;
                AppEnvironment.errorMessage = e.getLocalizedMessage();
                AppEnvironment.showError(activity);
            }
            return true;
        }

        return false;
    }

    static String setBackupPath(String path) {
        backupPath = path;
        return path;
    }

    /**
     * Adds each non-marker file under folder to totalFiles and deletes each "_dt" file it finds,
     * so the total matches the files that zipDirectory will process.
     */
    private void countFiles(File folder) {

        File files[] = folder.listFiles();

        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {
            if (cancelled)
                return;

            if (files[i].isDirectory()) {
                countFiles(files[i]);
            } else if (isTimestampFile(files[i])) {  // delete time stamp file
                files[i].delete();
            } else {
                totalFiles++;
            }
        }

    }

    /**
     * Removes the automatic backup zip from the app's external files only when the library holds
     * no documents.
     */
    public static void deleteBackup(Context context) {
        int count = ScanDocument.countDocuments(context);
        if (count == 0) {
            File path = context.getExternalFilesDir(null);
            File backupFile = new File(path, "MDScan3Backup.zip");
            backupFile.delete();
        }
    }

    /**
     * Does nothing on devices with scoped storage. Otherwise, when the automatic backup zip exists
     * and the library is empty, it offers to restore that zip, and answering No deletes the zip.
     * Failing that, it shows the quota warning stored in backuperror.txt, which is deleted when
     * the user confirms.
     */
    public static void showRestorePrompt(Context context) {
        if (StorageHelper.isScopedStorageAvailable())
            return;
        File backupFile = new File(context.getExternalFilesDir(null), "MDScan3Backup.zip");
        if (backupFile.exists() && ScanDocument.countDocuments(context) == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.ask_restor);
            builder.setTitle(R.string.ask_restor_title);
            builder.setIcon(android.R.drawable.stat_notify_error);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        FileInputStream is = new FileInputStream(backupFile);
                        BackupManager2 bm2 = new BackupManager2();
                        bm2.restoreWithProgress(context, is, BackupTarget.BACKUP_STORE);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    backupFile.delete();
                }
            });

            builder.show();

            return;
        }
        File errorFile = new File(context.getExternalFilesDir(null), "backuperror.txt");
        if (!errorFile.exists())
            return;
        final String data = AppUtils.readTextFile(errorFile.getPath());
        // The file holds two byte counts separated by a space, and both are shown in MiB through
        // integer division: "52428800 104857600" gives 50 and 100.
        String[] parts = data.split(" ");
        if (parts.length < 2)
            return;
        long dataSize = Long.parseLong(parts[0]);
        long quotaSize = Long.parseLong(parts[1]);
        String message = "A backup size exceeds the quota for Google automatic backup. Please use the menu commands for manual backup";
        try {
            // If the localized format string fails, the English message above is shown as it
            // stands.
            message = String.format(context.getString(R.string.buquota), dataSize / 1024 / 1024, quotaSize / 1024 / 1024);
        } catch (Throwable th) {

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                errorFile.delete();
            }
        });
        builder.show();
    }

    /**
     * Copies one project from the extracted backup into the projects dir. If its name is taken,
     * the first free name among "Folder 1", "Folder 2" and so on is used, and the copy happens
     * only when mkdirs creates the folder.
     */
    private void importProjectFolder(Context context, String dirFrom, String dirTo) {
        File destProjectFolder = new File(AppEnvironment.getProjectsDir(context) + "/" + dirTo);

        if (destProjectFolder.exists()) {
            int i = 1;
            do {
                String newName = "Folder " + Integer.toString(i);
                destProjectFolder = new File(AppEnvironment.getProjectsDir(context) + "/" + newName);
                ++i;
            } while (destProjectFolder.exists());
        }

        if (destProjectFolder.mkdirs()) {
            String dirOld = dirFrom + "/" + dirTo;
            String dirNewName = destProjectFolder.toString();
            copyFolder(dirOld, dirNewName);
        }
    }

    /**
     * Recursively copies oldPathName into newPathName, creating the target first. It returns
     * without copying if the target cannot be created or the source cannot be listed.
     */
    private void copyFolder(String oldPathName, String newPathName) {

        File newDir = new File(newPathName);

        if (newDir.exists())
            ;
        else if (!newDir.mkdirs())
            return;

        File oldDir = new File(oldPathName);

        File[] files = oldDir.listFiles();

        if (files == null)
            return;

        int len = files.length;

        // get document file

        String fileName = "document.dat";
        File oldDocFile = new File(oldPathName, fileName);

        if (oldDocFile.exists()) {
            // document.dat is copied ahead of everything else, and the loop below copies it again
            // along with the other files.
            AppUtils.copyFile(oldDocFile.getAbsolutePath(), newPathName + "/" + oldDocFile.getName());
        }

        if (len == 0 && (new File(oldPathName)).isDirectory()) {

            fileName = "icon.jpg";
            File oldFile = new File(oldPathName, fileName);

            if (oldFile.exists()) {
                AppUtils.copyFile(oldDocFile.getAbsolutePath(), newPathName + "/" + "icon.jpg");
            }

            fileName = "page.dat";
            oldFile = new File(oldPathName, fileName);

            if (oldFile.exists()) {
                AppUtils.copyFile(oldDocFile.getAbsolutePath(), newPathName + "/" + "page.dat");
            }

            fileName = "page.jpg";
            oldFile = new File(oldPathName, fileName);

            if (oldFile.exists()) {
                AppUtils.copyFile(oldDocFile.getAbsolutePath(), newPathName + "/" + "page.jpg");
            }

            fileName = "shot.jpg";
            oldFile = new File(oldPathName, fileName);

            if (oldFile.exists()) {
                AppUtils.copyFile(oldDocFile.getAbsolutePath(), newPathName + "/" + "shot.jpg");
            }

        }

        for (int i = 0; i < len; i++) {
            if (files[i].isDirectory()) {
                copyFolder(files[i].getAbsolutePath(), newPathName + "/" + files[i].getName());
            } else {
                AppUtils.copyFile(files[i].getAbsolutePath(), newPathName + "/" + files[i].getName());
            }
        }
    }

    /**
     * Copies one scan folder into the device project. A taken name is replaced by the first free
     * one among "Scan 0", "Scan 1" and so on, and the _dt markers brought over from the backup are
     * then removed from the copy.
     */
    private void copyScan(Context context, String dirFrom, String dirTo, String scanFileName) {
        File destScanFolder = new File(AppEnvironment.getProjectsDir(context) + "/" + dirTo + "/" + scanFileName);

        if (destScanFolder.exists()) {
            int i = 0;
            do {
                String newName = "Scan " + Integer.toString(i);
                destScanFolder = new File(AppEnvironment.getProjectsDir(context) + "/" + dirTo + "/" + newName);
                ++i;
            } while (destScanFolder.exists());
        }

        String dirOld = dirFrom + "/" + dirTo + "/" + scanFileName;
        String dirNewName = destScanFolder.toString();
        copyFolder(dirOld, dirNewName);
        deleteMarkerFiles(destScanFolder);
    }

    /**
     * Recursively deletes every file whose name ends in "_dt".
     */
    private void deleteMarkerFiles(File folder) {

        File files[] = folder.listFiles();

        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteMarkerFiles(files[i]);
            } else if (isTimestampFile(files[i])) {  // delete time stamp file
                files[i].delete();
            }
        }
    }

    /**
     * Despite its name, it returns the newest modification time under the projects dir as a
     * timestamp; updateBackup compares it with the zip's lastModified.
     */
    public static long getDataSize(Context context) {
        File home = new File(AppEnvironment.getProjectsDir(context));
        long dataModified = AppUtils.getLatestModified(home);
        return dataModified;
    }

    private boolean isTimestampFile(File file) {
        String fn = file.getName();
        return fn.endsWith("_dt");
    }

    /**
     * Extracts into cache/MDScan, emptied before and after, then merges into the projects. With a
     * non-null handler, every path sends exactly one of MSG_ERROR or MSG_DONE. The Google Drive
     * helper is reset on every path.
     */
    private void restoreFromStream(Context context, InputStream is, Handler handler, BackupTarget backupTarget) {

        String cacheDirectory = AppUtils.getCacheDirectory(context).getPath();

        File tempDir = new File(cacheDirectory, "MDScan");

        try {
            // The folder is emptied before extraction, so files from an earlier interrupted
            // restore cannot be merged; the finally block removes it again.
            AppUtils.deleteDirectory(tempDir.getPath());
            tempDir.mkdirs();
            unzip(is, tempDir);
            // A cancel during unzip skips the merge, and the extracted files are still deleted in
            // finally.
            if (!cancelled)
                restoreProjects(context, tempDir);
        } catch (Exception ex) {

            if (handler != null)
                handler.sendEmptyMessage(MSG_ERROR);

            if (backupTarget == BackupTarget.BACKUP_GOOGLE_DRIVE) {
                DriveBackupHelper.reset();
            }

            return;
        } finally {
            AppUtils.deleteDirectory(tempDir.getPath());
        }

        if (handler != null)
            handler.sendEmptyMessage(MSG_DONE);

        if (backupTarget == BackupTarget.BACKUP_GOOGLE_DRIVE) {
            DriveBackupHelper.reset();
        }
    }

    /**
     * Merges each project folder under tempDir/.Projects, which is the layout zipDirectory
     * produces when it zips from the data folder root.
     */
    public void restoreProjects(Context context, File tempDir) {
        final File projectsDir = new File(tempDir, ".Projects");
        String[] projects = projectsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });

        for (String project : projects) {
            restoreProject(context, projectsDir.getPath(), project);
        }
    }

    /**
     * Each cloud restore passes the downloaded stream to restoreWithProgress. That method restores
     * on its own thread and closes the stream when the restore ends.
     */
    public void restoreFromGoogleDrive(Activity activity) {
        DriveBackupHelper.startRestore(activity,
                "MDScan3Backup.zip",
                new StreamConsumer() {
                    @Override
                    public void consume(InputStream is) {
                        BackupManager2.this.restoreWithProgress(activity, is, BackupTarget.BACKUP_GOOGLE_DRIVE);
                    }
                }
        );
    }

    public void restoreFromOneDrive(final Activity activity) {
        CloudBackupHelper.restoreBackup(activity,
                "MDScan3Backup.zip",
                new StreamConsumer() {
                    @Override
                    public void consume(InputStream is) {
                        BackupManager2.this.restoreWithProgress(activity, is, BackupTarget.BACKUP_ONE_DRIVE);
                    }
                }
        );
    }

    /**
     * Tells the user which file name to look for, then opens the picker when they press OK.
     */
    public void confirmRestore(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.select_backup) + " " + "MDScan3Backup.zip");
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pickBackupFile(activity);
            }
        });

        builder.show();
    }

    public void restoreFromYandexDrive(final Activity activity) {
        YandexDiskBackup.beginRestore(activity, "MDScan3Backup.zip",
            new StreamConsumer() {
                @Override
                public void consume(InputStream is) {
                    BackupManager2.this.restoreWithProgress(activity, is, BackupTarget.BACKUP_YANDEX_DRIVE);
                }
            }
        );
    }

    /**
     * Merges one backup scan with the device scan of the same name. If they are not the same
     * document, the backup copy is added under a free name. If they are, the backup replaces the
     * device copy only when its stored _dt time is later.
     */
    protected void restoreScanIfNewer(Context context, String dirFrom, String dirTo, String scanFileName) {
        String fromDir = dirFrom + "/" + dirTo + "/" + scanFileName;
        String toDir = AppEnvironment.getProjectsDir(context) + "/" + dirTo + "/" + scanFileName;
        if (!ScanDocument.isSameDocument(fromDir, toDir)) {
            copyScan(context, dirFrom, dirTo, scanFileName);
            return;
        }

        // If the marker is missing or unreadable this stays 0, and since lastModified is 0 for a
        // missing file and never negative, the device scan is then kept.
        long backupSaveTime = 0;

        String path = dirFrom + "/" + dirTo + "/" + scanFileName + ScanDocument.documentFileSuffix;
        File backupFile = new File(path + "_dt");

        try {
            InputStream is = new FileInputStream(backupFile);
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            // Reads the 8 big-endian bytes that zipDirectory wrote for this document file.
            is.read(byteBuffer.array(), 0, byteBuffer.array().length);
            backupSaveTime = byteBuffer.getLong();
            is.close();
        } catch (Exception e) {
        }

        path = AppEnvironment.getProjectsDir(context) + "/" + dirTo + "/" + scanFileName + ScanDocument.documentFileSuffix;
        File deviceFile = new File(path);

        long deviceSaveTime = deviceFile.lastModified();

        // A device time of 1700 against a backup time of 1800 replaces the scan, while equal times
        // keep the device copy.
        if (deviceSaveTime >= backupSaveTime)
            return;

        // The device scan is deleted first so that copyScan finds its name free and keeps it,
        // rather than choosing "Scan n".
        ScanDocument.deleteDocument(context, dirTo, scanFileName);

        copyScan(context, dirFrom, dirTo, scanFileName);
    }

    /**
     * Opens the system picker for a zip, and the result arrives in handleActivityResult under
     * requestCodeOpenBackup. If that picker cannot start, the app's own file selector restores the
     * chosen path directly.
     */
    public void pickBackupFile(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(rootPath)));
            AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeOpenBackup);
        } catch (Exception e) {
            // fall back to the built-in file selector
            FileSelectionListener fl = new FileSelectionListener() {
                @Override
                public void onFileSelected(String fileName, boolean isMem) {
                    restoreFromPath(activity, fileName, BackupTarget.BACKUP_STORE);
                }
            };

            String[] fileNames = {"MDScan3Backup.zip"};

            new FileSelectorDialog(activity, FileSelectorMode.LOAD, fl, fileNames).show2();
        }
    }

    /**
     * Rebuilds the automatic backup zip on the calling thread, and only when the zip is missing or
     * older than the newest project change. A fresh instance has no progressDialog, so no counting
     * happens and no messages are sent. A zip that fails part-way is deleted.
     */
    public void updateBackup(Context context) {
        synchronized (lock) {
            backupInProgress = true;
            File backupFile = new File(context.getExternalFilesDir(null), "MDScan3Backup.zip");
            long dataModified = getDataSize(context);
            Log.d("mdscan.backup lm doc", new Date(dataModified).toString());
            if (!backupFile.exists() || backupFile.lastModified() < dataModified) {
                try {
                    if (backupFile.exists())
                        backupFile.delete();
                    File home = new File(SettingsPrefs.getMdscanDir(context));
                    zipProjects(home, backupFile, null);
                } catch (Exception ex) {
                    backupFile.delete();
                }
                return;
            }
        }
    }

    /**
     * Shows a cancellable progress dialog, zips the data folder on a new thread, and on MSG_DONE
     * hands backupPath to the target. new Handler() binds to the calling thread's Looper, so this
     * must be called on a thread that has one and that may touch the dialog and show toasts.
     */
    public void startBackup(final Activity activity, final BackupTarget target) {

        cancelled = false;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMax(100);
        progressDialog.setMessage(activity.getString(R.string.processing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);

        String cancelStr = activity.getString(android.R.string.cancel);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, cancelStr,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
        progressDialog.show();

        // Cleared before the worker starts, so a path left by an earlier backup is never sent.
        backupPath = "";
        totalFiles = 0;
        processedFiles = 0;

        // Only MSG_DONE and MSG_PROGRESS are handled; MSG_ERROR is ignored here, so a failure is
        // reported by the MSG_DONE that follows it with backupPath empty.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DONE) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    progressDialog = null;

                    // A cancelled backup clears the path, so nothing is sent, and because
                    // cancelled is set no error toast appears either.
                    if (cancelled) {
                        setBackupPath("");
                    }

                    if (backupPath.length() != 0) {
                        switch (target) {
                            case BACKUP_STORE:
                                requestCreateBackup(activity, backupPath);
                                break;
                            case BACKUP_STORE_SEND:
                                ShareUtils su = new ShareUtils();
                                su.share(activity, backupPath, "application/zip",
                                        activity.getString(R.string.send_backup_title), "MDScan3Backup.zip");
                                break;
                            case BACKUP_DROPBOX:
                                DropboxSendLink.upload(activity, backupPath);
                                break;
                            case BACKUP_GOOGLE_DRIVE:
                                DriveBackupHelper.startBackup(activity, backupPath);
                                break;
                            case BACKUP_ONE_DRIVE:
                                CloudBackupHelper.uploadBackup(activity, backupPath);
                                break;
                            case BACKUP_WEBDAV:
                                WebDavBackup.shareText(activity, backupPath);
                                break;
                            case BACKUP_YANDEX_DRIVE:
                                YandexDiskBackup.beginBackup(activity, backupPath);
                                break;
                        }
                    } else if (!cancelled) {
                        Context context = activity;
                        Toast toast = Toast.makeText(context, context.getString(R.string.error_backup), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                if (msg.what == MSG_PROGRESS) {
                    try {
                        // Rounds to the nearest whole percent: 3 of 8 files gives 37.5 + 0.5,
                        // which truncates to 38.
                        int percent = (int) (((double) processedFiles / totalFiles) * 100 + 0.5);
                        progressDialog.setProgress(percent);
                    } catch (Exception e) {

                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        // An uncaught error leaves no usable zip, so the path is cleared before
                        // the message is sent.
                        setBackupPath("");
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                });


                backupPath = AppUtils.getZipPath(activity, AppUtils.sanitizeFileName("MDScan3Backup"));
                try {
                    File backupFile = new File(backupPath);
                    if (backupFile.exists())
                        backupFile.delete();
                    File home = new File(SettingsPrefs.getMdscanDir(activity));
                    zipProjects(home, new File(backupPath), handler);
                    if (cancelled) {
                        handler.sendEmptyMessage(MSG_ERROR);
                        return;
                    }
                } catch (Exception ex) {
                    // After a failure the path is cleared and execution falls through to MSG_DONE,
                    // whose empty path shows the error toast.
                    handler.sendEmptyMessage(MSG_ERROR);
                    setBackupPath("");
                }
                handler.sendEmptyMessage(MSG_DONE);
            }
        }.start();
    }

    /**
     * Counts files first only when a progress dialog exists, and closes the zip stream even if
     * zipping throws.
     */
    public void zipProjects(File home, File zipFile, Handler handler) throws IOException {

        if (progressDialog != null)
            countFiles(home);

        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            zipDirectory(home, home, zipOutputStream, handler);
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Shows a cancellable dialog and restores on a new thread. From here on this method owns is:
     * any message other than MSG_PROGRESS dismisses the dialog, shows an error toast for MSG_ERROR
     * unless the user cancelled, and closes the stream.
     */
    public void restoreWithProgress(final Context context, final InputStream is, final BackupTarget backupTarget) {
        cancelled = false;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.processing));
        progressDialog.setCancelable(false);

        String cancelStr = context.getString(android.R.string.cancel);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, cancelStr,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
        progressDialog.show();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PROGRESS) {
                    try {
                        int percent = (int) (((double) processedFiles * 100) / totalFiles + 0.5);
                        progressDialog.setProgress(percent);
                    } catch (Exception e) {

                    }
                } else {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    if ((msg.what == MSG_ERROR) && !cancelled) {
                        Toast toast = Toast.makeText(context, context.getString(R.string.error_backup), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    try {
                        is.close();
                    } catch (Throwable tr) {
                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        // An uncaught error still sends MSG_DONE, so the dialog closes and the
                        // stream is closed, but no error toast is shown.
                        handler.sendEmptyMessage(MSG_DONE);
                    }
                });


                restoreFromStream(context, is, handler, backupTarget);
            }
        }.start();

    }

    /**
     * A missing file is ignored: no dialog opens and no message is shown.
     */
    public void restoreFromPath(final Context context, String path, final BackupTarget backupTarget) {
        try {
            InputStream is = new FileInputStream(new File(path));
            restoreWithProgress(context, is, backupTarget);

        } catch (FileNotFoundException e) {
            // ignore
        }
    }

    /**
     * A project that the device does not hold as the same folder is imported whole; otherwise each
     * scan subfolder is merged through restoreScanIfNewer.
     */
    protected void restoreProject(Context context, String dirFrom, String dirTo) {

        if (!FolderUtils.isSameFolder(dirFrom + "/" + dirTo, AppEnvironment.getProjectsDir(context) + "/" + dirTo)) {
            importProjectFolder(context, dirFrom, dirTo);
            return;
        }
        {
            final File projectScansDir = new File(dirFrom + "/" + dirTo);
            String[] scans = projectScansDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });

            // list returns only subfolders, so loose files directly in the project folder are not
            // merged here.
            for (String scan : scans) {
                restoreScanIfNewer(context, dirFrom, dirTo, scan);
            }
        }
    }

    public void restoreFromDropbox(final Activity activity) {
        DropboxSendLink.download(activity, "MDScan3Backup.zip",
                new StreamConsumer() {
                    @Override
                    public void consume(InputStream is) {
                        BackupManager2.this.restoreWithProgress(activity, is, BackupTarget.BACKUP_DROPBOX);
                    }
                }
        );
    }
}
