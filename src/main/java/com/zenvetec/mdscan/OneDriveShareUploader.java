/*
 * Uploads one local file to OneDrive and then shares an edit link to it. startUpload clears the
 * static result fields and connects through OneDriveManager, and it starts an UploadTask only once
 * authentication succeeds. The task shows a progress dialog and streams the file as a chunked
 * upload into a folder named after the app. On upload success it requests an edit link and passes
 * the link's web URL to AppUtils.shareLink. Failures at any stage store their message in the
 * static errorMessage, which showUploadResult shows as a toast if it is set.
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
import com.onedrive.sdk.extensions.Permission;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

class OneDriveShareUploader {

    /**
     * Static, so every uploader and task shares these; startUpload resets both to null before each
     * upload.
     */
    static String shareLink;
    static String errorMessage;

    public void startUpload(final String filePath, final Activity activity, final String sharePath) {

        errorMessage = null;
        shareLink = null;

        OneDriveManager manager = new OneDriveManager();
        manager.connect(activity, new OneDriveManager.AuthCallback() {
            @Override
            public void onSuccess() {
                new UploadTask(activity, filePath, sharePath).execute2();
            }

            @Override
            public void onFailure(Exception e) {
                // A failure that carries no exception ends silently, and in every failure case no
                // upload task is started.
                if (e != null)
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    static class UploadTask extends BackgroundTask<Void, Integer, Void> {
        Activity activity;
        String sharePath;
        String filePath;
        ProgressDialog progressDialog;

        public UploadTask(Activity activity, String filePath, String sharePath) {
            super();
            this.activity = activity;
            this.filePath = filePath;
            this.sharePath = sharePath;
        }

        /**
         * Called only from the upload success callback with the new item's id. The resulting link
         * goes to AppUtils.shareLink together with sharePath, and a failure is only recorded in
         * errorMessage.
         */
        private void createShareLink(String itemId)
        {
            OneDriveManager.oneDriveClient.getDrive().getItems(itemId)
                    .getCreateLink("edit")
                    .buildRequest()
                    .post(new ICallback<Permission>() {

                        @Override
                        public void success(final Permission result) {
                            AppUtils.shareLink(activity, sharePath, result.link.webUrl);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            errorMessage = ex.getLocalizedMessage();
                        }
                    });
        }

        protected Void uploadFile(Void... params) {
            // The replace conflict behaviour makes the upload overwrite an existing item with the
            // same name instead of failing or renaming.
            final List<Option> options = Collections.singletonList(
                    new QueryOption("@name.conflictBehavior", "replace"));

            final IProgressCallback<Item> callback = new IProgressCallback<Item>() {
                @Override
                public void progress(long i, long l) {
                    // Both values are cast to int for the dialog; the first is the current amount
                    // and the second the total, read back in updateProgress as progress[0] and
                    // progress[1].
                    publishProgress((int) i, (int) l);
                }

                @Override
                public void success(final Item newItem) {
                    createShareLink(newItem.id);
                }

                @Override
                public void failure(ClientException ex) {
                    errorMessage = ex.getLocalizedMessage();
                }
            };

            File file = new File(filePath);

            // The target path is relative to the drive root: the app name folder, then the local
            // file's name. For example, a local scan.pdf is uploaded as scan.pdf inside the app
            // name folder.
            String filename = activity.getString(R.string.app_name) + "/" + file.getName();

            try {
                // The file length becomes the upload size. Opening the stream inside the try means
                // a missing file lands in the catch and is reported through errorMessage.
                final int fileSize = (int) file.length();
                final InputStream inputStream = new FileInputStream(file);

                OneDriveManager.oneDriveClient.getDrive()
                        .getRoot()
                        .getItemWithPath(filename)
                        .getCreateSession(new ChunkedUploadSessionDescriptor())
                        .buildRequest()
                        .post()
                        .createUploadProvider(OneDriveManager.oneDriveClient, inputStream, fileSize, Item.class)
                        .upload(options, callback, 0x0A0000, 5);
            } catch (Exception ex) {
                // Any failure while creating the session or uploading is reduced to its message,
                // and the method still returns normally.
                errorMessage = ex.getLocalizedMessage();
            }
            return null;
        }   //doInBackground

        protected void showUploadResult(Void result) {
            try {
                // Exceptions from dismiss are ignored, so the result below is still reported.
                progressDialog.dismiss();
            } catch (Exception ex) {
            }

            // An error takes precedence: the share branch runs only when no message was recorded.
            if (errorMessage != null)
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            else if (shareLink != null) {
                AppUtils.shareLink(activity, sharePath, shareLink);
            }
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // The value is set before the max, taking the current count and total in the order the
            // upload callback published them.
            progressDialog.setProgress(progress[0]);
            progressDialog.setMax(progress[1]);
        }

        @Override
        protected Void runInBackground(Void[] params) {
            return uploadFile(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showUploadResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created here and used by updateProgress and showUploadResult, so it
            // must exist before any progress or result arrives. Making it non-cancelable keeps it
            // on screen until showUploadResult dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.show();
        }
    }
}
