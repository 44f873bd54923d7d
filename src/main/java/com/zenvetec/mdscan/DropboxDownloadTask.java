/*
 * Downloads one named file from the Dropbox root folder into the app cache directory and reports
 * the result to a callback. runInBackground unpacks the file name and calls
 * downloadFileInBackground, which records any failure in lastError. onPostExecute hands the result
 * to onDownloadComplete, which picks onError or onFileDownloaded from that field. The two steps
 * share state only through lastError and the returned File.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DropboxDownloadTask extends BackgroundTask {
    private final Context context;
    private final DbxClientV2 client;
    private final DownloadCallback callback;
    /**
     * Written by the background step and read by onDownloadComplete; when it is non-null, the
     * error is reported instead of any file.
     */
    private Exception lastError;

    public interface DownloadCallback {
        void onFileDownloaded(File outputFile);
        void onError(Exception exception);
    }

    DropboxDownloadTask(Context context, DbxClientV2 dbxClient, DownloadCallback callback) {
        this.context = context;
        this.client = dbxClient;
        this.callback = callback;
    }

    protected File downloadFileInBackground(String... params) {
        String dropboxFileName = params[0];
        File targetFile = null;

        try {
            File cacheDir = AppUtils.getCacheDirectory(context);
            targetFile = new File(cacheDir, dropboxFileName);

            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()) {
                    lastError = new RuntimeException("Unable to create directory: " + cacheDir);
                }
            } else if (!cacheDir.isDirectory()) {
                lastError = new IllegalStateException("Download path is not a directory: " + cacheDir);
                return null;
            }

            // Lists the root folder ("") and compares each entry's name exactly, case included;
            // the first match is used.
            ListFolderResult root = client.files().listFolder("");

            Metadata target = null;
            for (Metadata metadata : root.getEntries()) {
                if (metadata.getName().equals(dropboxFileName)) {
                    target = metadata;
                    break;
                }
            }
            // When no entry matches, the method returns null with lastError unset, so the callback
            // gets onFileDownloaded(null) rather than onError.
            if (target == null) return null;

            // An existing cache file with the same name is overwritten. Try-with-resources closes
            // the stream even when the download throws.
            try (OutputStream outputStream = new FileOutputStream(targetFile)) {
                // The download uses the entry's lower-case path taken from the listing, not the
                // name that was passed in.
                client.files().download(target.getPathLower()).download(outputStream);
            }
            return targetFile;
        } catch (DbxException ex) {
            lastError = ex;
        } catch (IOException ex) {
            lastError = ex;
        }

        return null;
    }

    protected void onDownloadComplete(File result) {
        if (lastError != null) {
            callback.onError(lastError);
        } else {
            callback.onFileDownloaded(result);
        }
    }

    @Override
    protected Object runInBackground(Object[] params) {
        // execute2 hands over an Object array: its first element is the file name.
        Object result = downloadFileInBackground((String) params[0]);
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        onDownloadComplete((File)result);
    }
}
