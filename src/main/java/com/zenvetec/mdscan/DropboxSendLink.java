/*
 * Uploads a local file to Dropbox or downloads a file from it, keeping its working state in static
 * fields: the latest activity, file path and stream consumer. Both entry points look first for a
 * token in the private "dropbox_send_link" preferences. If none is there, they fall back to
 * DropboxAccountManager's stored credentials and copy them into those preferences. Without any
 * credential they start the OAuth login and set a pending flag, and resumePending must be called
 * after the login to carry out that request. Each transfer shows a non-cancelable spinner that its
 * success or error callback dismisses, and results and errors are reported as toasts.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public abstract class DropboxSendLink {
    public static final String apiKey = StoreConfig.apiKey;
    /**
     * Pending requests that resumePending() carries out once credentials are available.
     */
    private static boolean uploadPending = false;
    /**
     * Set only by download when no credential exists, and cleared by resumePending or by the next
     * download call.
     */
    private static boolean downloadPending = false;

    /**
     * The path of the file to download or upload.
     */
    static String filePath;
    /**
     * Shared by both flows and overwritten by every upload or download call, so resumePending and
     * the callbacks use the activity from the most recent call.
     */
    static Activity activity;
    /**
     * Used only by downloads; when it is null, the downloaded file is ignored after the spinner
     * closes.
     */
    static StreamConsumer streamCallback = null;

    /**
     * Requires filePath to be set and initClient to have run, since it reads the client from
     * DropboxClientHolder.
     */
    static void startDownload()
    {

        // Create and show the process dialog
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage(activity.getString(R.string.downloading));
        progress.show();

        DropboxDownloadTask.DownloadCallback callback = new DropboxDownloadTask.DownloadCallback() {

            @Override
            public void onError(Exception error) {
                progress.dismiss();
                // A null error or an empty message gives the generic text; otherwise the message
                // is prefixed with "ERROR: ".
                String msg = error == null ? null : error.getLocalizedMessage();
                if (msg == null || msg.length() == 0) msg = "An error has occurred";
                else msg = "ERROR: " + msg;
                Toast.makeText(activity,  msg, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFileDownloaded(File result) {

                progress.dismiss();

                // The spinner is dismissed first, so these early returns still close it.
                if (result == null || streamCallback == null) return;

                FileInputStream inputStream = null;
                try {
                    // The stream goes to the consumer and is not closed in this method, so closing
                    // it is up to the consumer.
                    inputStream = new FileInputStream(result);
                    streamCallback.consume(inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }


            }

        };
        DropboxDownloadTask dbtask = new DropboxDownloadTask(
               activity, DropboxClientHolder.getClient(),
                callback);
        // Download the file in the background.
        dbtask.execute2(filePath);

    }


    /**
     * Downloads the given file from Dropbox, signing in first if needed.
     *
     */
    public static void download(Activity activity, String filePath, StreamConsumer callback) {

        // The fields are set before the credential check so that a download resumed after login
        // uses these arguments.
        streamCallback =  callback;
        DropboxSendLink.filePath = filePath;
        // Clears any earlier pending download, so a stale request from an abandoned login is not
        // replayed alongside this one.
        downloadPending = false;
        DropboxSendLink.activity = activity;

        SharedPreferences prefs =  activity
                .getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);

        String cred = prefs.getString("access-token-cr", null);
        if (cred == null) {
            cred = DropboxAccountManager.getStoredCredentials();
            if (cred != null) {

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("access-token-cr", cred).apply();
                // Caching the token means the next call takes the shorter branch below without
                // asking the account manager again.
                initClient(activity, cred);
                startDownload();

            } else {
                downloadPending = true;
                DropboxAccountManager.startOAuthLogin(activity);
            }
        } else {

            initClient(activity, cred);
            startDownload();
        }
    }


    private static void initClient(Activity activity, String cred) {
        DropboxClientHolder.initClient(activity, cred);
        // Picasso is rebuilt around the current client every time a client is initialised.
        PicassoHolder.initPicasso(DropboxSendLink.activity, DropboxClientHolder.getClient());
    }

    /**
     * Carries out a pending upload or download once Dropbox credentials are available.
     */
    protected static void resumePending() {

        // Uploads are checked before downloads, and both run if both flags are set.
        if (uploadPending) {
            uploadPending = false;

            // Each flag is cleared before the credential check, so if the login produced no
            // credential the request is dropped rather than retried.
            String cred = DropboxAccountManager.getStoredCredentials();
            if (cred != null) {
                SharedPreferences prefs =  activity
                        .getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("access-token-cr", cred).apply();
                initClient(activity, cred);
                performUpload();
            }
        }

        if (downloadPending) {
            downloadPending = false;

            String cred = DropboxAccountManager.getStoredCredentials();
            if (cred != null) {

                SharedPreferences.Editor edit = activity
                        .getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit();
                edit.putString("access-token-cr", cred).apply();
                initClient(activity, cred);
                startDownload();
            }
        }
    }

    private static void performUpload() {

        // Create and show the process dialog
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage(activity.getString(R.string.uploading));
        progress.show();

        Uri uri = Uri.fromFile(new File(filePath));
        BackgroundTask task = new DropboxUploadTask2(activity, DropboxClientHolder.getClient(),  new DropboxUploadTask2.DropboxUploadCallback() {


            @Override
            public void onUploaded(FileMetadata fileWrapper, DropboxUploadTask2 uploadTask) {

                progress.dismiss();

                // The toast shows only the last path segment of the uploaded file, not its full
                // path.
                Toast.makeText(activity, activity.getString(R.string.backup_store_as)+ " "+new File(filePath).getName(), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(Exception error) {

                progress.dismiss();

                String msg = error == null ? null : error.getLocalizedMessage();
                if (msg == null || msg.length() == 0) {
                    Toast.makeText(activity, "An error has occurred", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(activity, "ERROR: " + msg, Toast.LENGTH_SHORT).show();
                }

            }

        }, false);

        task.execute2(uri.toString(), "");

    }

    /**
     * Uploads the given file to Dropbox, signing in first if needed.
     */
    static void upload(Activity activity, String file) {
        DropboxSendLink.activity = activity;
        filePath = file;
        // Clears an older pending upload, for the same reason as in download.
        uploadPending = false;

        SharedPreferences prefs = activity
                .getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);

        // A token already cached in the preferences takes priority over the account manager's
        // credentials.
        String cred = prefs.getString("access-token-cr", null);
        if (cred == null) {
            cred = DropboxAccountManager.getStoredCredentials();
            if (cred != null) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("access-token-cr", cred).apply();

                initClient(activity, cred);
                performUpload();

            } else {
                // uploadPending is set here so resumePending() performs
                // the upload after the login.
                uploadPending = true;
                DropboxAccountManager.startOAuthLogin(activity);
            }
        } else {
            initClient(activity, cred);
            performUpload();
        }
    }
}
