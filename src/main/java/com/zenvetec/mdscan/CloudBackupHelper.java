/*
 * Backs up and restores app data through OneDrive. Both public entry points clear the shared
 * static lastError, then authenticate with OneDriveManager.connect, and only its success callback
 * goes on, so OneDriveManager.oneDriveClient is used only after connect reports success. Restoring
 * downloads a fixed zip from a folder named after the app and hands the stream to a StreamConsumer
 * while a spinner is shown. Uploading runs UploadTask, which sends the file in chunks, shows
 * progress in a horizontal dialog and shows lastError in a toast when the task finishes.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

abstract class CloudBackupHelper {

    /**
     * Downloads the backup zip once authentication succeeds and passes its content stream to
     * delegate, which may be null, in which case the stream is not passed on. Download failures go
     * straight to a toast and are not recorded in lastError.
     */
    public static void restoreBackup(final Activity activity, final String path, final StreamConsumer delegate) {
        lastError = null;

        OneDriveManager manager = new OneDriveManager();

        manager.connect(activity, new OneDriveManager.AuthCallback() {
            @Override
            public void onSuccess() {
                fetchBackup(activity, path, delegate);
            }

            @Override
            public void onFailure(Exception exception) {
                // A failure that carries a null exception shows nothing.
                if(exception != null) {
                    Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Last upload error message, written by the upload failure callback or by the catch block in
     * UploadTask.uploadFile, and read by showResult. Null means no error has been recorded since
     * the last restoreBackup or uploadBackup call.
     */
    static String lastError;


    private static void fetchBackup(final Activity activiy, final String path, final StreamConsumer delegate) {

        // The spinner can't be cancelled, so it stays up until one of the two callbacks below
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(activiy);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage(activiy.getString(R.string.downloading));
        dialog.show();


        ICallback<InputStream> callback = new ICallback<InputStream>() {
            @Override
            public void success(final InputStream inputStream) {
                // Any exception from dismiss is swallowed so that the stream still reaches the
                // delegate.
                try {dialog.dismiss();} catch(Exception ignore){}
                if(delegate != null) {
                    delegate.consume(inputStream);
                }
            }

            @Override
            public void failure(final ClientException ex) {
                try {dialog.dismiss();} catch(Exception ignore){}

                Toast.makeText(activiy, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // Resolves to "<app_name> Backup/MDScan3Backup.zip" relative to the drive root, where
        // app_name is the string resource.
        String backupPath = activiy.getString(R.string.app_name) + " Backup" + "/" + "MDScan3Backup.zip";

        // Depends on oneDriveClient having been set by the successful connect that led here; the
        // result arrives through callback.
        OneDriveManager.oneDriveClient.getDrive().getRoot().getItemWithPath(backupPath).getContent()
                .buildRequest()
                .get(callback);

    }




    /**
     * Uploads the file at filePath into the "<app_name> Backup" folder under its own file name,
     * once authentication succeeds.
     */
    public static void uploadBackup(final Activity activity, final String filePath) {

        lastError = null;

        OneDriveManager manager = new OneDriveManager();

        manager.connect(activity, new OneDriveManager.AuthCallback() {
            @Override
            public void onSuccess() {
                new CloudBackupHelper.UploadTask(activity, filePath).execute();
            }

            @Override
            public void onFailure(Exception exception) {
                if(exception != null) {
                    Toast.makeText(activity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    /**
     * onPreExecute builds the progress dialog first, doInBackground runs uploadFile, progress
     * published there reaches updateProgress, and onPostExecute reports lastError through
     * showResult.
     */
    static class UploadTask extends DropboxTask<Void, Integer, Void> {
        Activity activity;
        String filePath;
        ProgressDialog progressDialog;

        public UploadTask(Activity activity, String filePath) {
            this.activity = activity;
            this.filePath = filePath;
        }

        protected Void uploadFile(Void... params) {
            // Tells the service to replace any item already at the target path instead of failing
            // or renaming it.
            QueryOption queryOption = new QueryOption("@name.conflictBehavior", "replace");

            IProgressCallback<Item> callback1 = new IProgressCallback<Item>() {
                @Override
                public void success(final Item item) {
                    onItemUploaded(item);
                }

                @Override
                public void failure(final ClientException ex) {
                    lastError = ex.getLocalizedMessage();
                }

                @Override
                public void progress(final long current, final long max) {
                    // Byte counts are cast to int and published as (current, max); updateProgress
                    // reads them in that order.
                    publishProgress((int)current, (int)max);
                }

                public void onItemUploaded(Item item) {
                }
            };

            File file = new File(filePath);
            // For example, a filePath ending in "data.zip" is uploaded to "<app_name>
            // Backup/data.zip".
            String backupName = activity.getString(R.string.app_name) + " Backup" + "/" + file.getName();
            FileInputStream fileInputStream = null;

            try {
                ChunkedUploadSessionDescriptor descriptor = new ChunkedUploadSessionDescriptor();
                int fileSize = (int)file.length();
                fileInputStream = new FileInputStream(file);

                // 320 * 1024 * 2 = 655360 bytes, a whole multiple of 320 KiB.
                int maxChunkSize = 320 * 1024 * 2; // 640 kB chunks
                int maxRetry = 5; //retry 5 times on error

                // Opens an upload session at backupName, then sends the stream in chunks of
                // maxChunkSize with up to maxRetry retries; success, failure and progress all go
                // to callback1.
                OneDriveManager.oneDriveClient.getDrive().getRoot()
                        .getItemWithPath(backupName).getCreateSession(descriptor).buildRequest()
                        .post()
                        .createUploadProvider(OneDriveManager.oneDriveClient, fileInputStream, fileSize, Item.class)
                        .upload(Collections.singletonList(queryOption), callback1, maxChunkSize, maxRetry);
            } catch(Exception ex) {
                // Errors from opening the file or from setting up or running the upload are kept
                // in lastError instead of being thrown.
                lastError = ex.getLocalizedMessage();
            } finally {
                // The stream is closed here whether the upload succeeded or failed.
                if(fileInputStream != null) {
                    try {fileInputStream.close();} catch(Exception ignore){}
                }
            }

            return null;
        }

        /**
         * The dialog is dismissed first, then any message that the upload callback or the catch
         * block in uploadFile stored is shown.
         */
        protected void showResult(Void t) {
            try {
                progressDialog.dismiss();
            } catch(Exception ignore) {}

            if(lastError != null) {
                Toast.makeText(activity, lastError, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Index 0 is the amount uploaded and index 1 the total, matching the publishProgress call
         * in uploadFile.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
            progressDialog.setMax(progress[1]);
        }



        @Override
        protected Void doInBackground(Void[] params) {
            return uploadFile(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created before doInBackground runs, so updateProgress and showResult can use it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

    }






}
