/*
 * Uploads one PDF to Google Drive and shares its link. startSignIn stores the file path and title
 * and launches Google sign-in. The host activity must forward its results to onActivityResult,
 * which on success builds an OAuth2 credential and calls startUpload. startUpload picks an account
 * if none is chosen, checks the network and runs DriveUploadTask. That task finds or creates the
 * shared folder, uploads with a public read permission, fetches the view link and passes it to the
 * share flow. A recoverable auth error asks for consent, and granting it retries the upload
 * through onActivityResult.
 */
package com.zenvetec.mdscan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveUploader {

    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.file"};
    /**
     * Static and set in onSignedIn. startAccountChooser, startUpload and the account-picker branch
     * all dereference it, so they need a completed sign-in first.
     */
    static GoogleAccountCredential credential;
    private String filePath;
    private String pendingTitle;
    private static DriveUploader instance = null;
    final Executor executor = Executors.newSingleThreadExecutor();
    private DriveService driveService;

    /**
     * The constructor assigns instance itself, so the result of new can be discarded here and
     * instance is still set.
     */
    public static DriveUploader getInstance(){
        if(instance == null){
            new DriveUploader();
        }

        return instance;
    }

    /**
     * Each new object replaces the shared instance. Callbacks that go through getInstance then
     * work with the latest object's file path and title.
     */
    public DriveUploader(){
        instance = this;
    }

    private static void startAccountChooser(Activity activity){
        Intent intent = credential.newChooseAccountIntent();
        AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestAccountPicker);
    }

    private static void handleSignInResult(Activity activity, Intent data){
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> onSignedIn(activity, googleAccount))
                .addOnFailureListener(exception -> onSignInFailed(activity, exception));
    }

    /**
     * Returns false when there is no active network at all, not only when it is disconnected.
     */
    private boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    private static void onSignedIn(Activity activity, GoogleSignInAccount googleAccount){
        // The credential is rebuilt on every sign-in with only the drive.file scope, matching the
        // scope requested in startSignIn.
        credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());
        DriveUploader.getInstance().startUpload(activity);
    }

    private static void onSignInFailed(Activity activity, Exception exception){
        showToast(activity, exception.getLocalizedMessage());
    }

    /**
     * Returns true for the account-picker and authorization codes and for a successful sign-in,
     * even when the account picker result was unusable. A sign-in result other than RESULT_OK
     * skips the first branch, so it returns false unless its code equals one of the other two.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        if (requestCode == AppEnvironment.requestSignIn && resultCode == Activity.RESULT_OK) {
            handleSignInResult(activity, data);
        }
        else if (requestCode == AppEnvironment.requestAccountPicker) {
            if(resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName =
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    // Saves the chosen account name in this activity's private preferences before
                    // retrying the upload.
                    SharedPreferences settings =
                            activity.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("GoogleDriveAccountName", accountName);
                    editor.apply();
                    DriveUploader.getInstance().startUpload(activity);
                }
            }
        }
        else if (requestCode == AppEnvironment.requestAuthorization) {
            if (resultCode == Activity.RESULT_OK) {
                DriveUploader.getInstance().startUpload(activity);
            } else {
                // If the user refused authorization, the account chooser opens again so another
                // account can be picked.
                startAccountChooser(activity);
            }
        }
        else {
            return false;
        }
        return true;
    }

    static void showPlayServicesError(Activity activity, int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The error dialog uses the sign-in request code, so its result comes back through
        // onActivityResult's sign-in branch.
        Dialog dialog = apiAvailability.getErrorDialog(activity,
                connectionStatusCode,
                AppEnvironment.requestSignIn);
        dialog.show();
    }

    private static void showToast(Activity activity, String message){
        // Posts to the UI thread, so callers may run on any thread, such as Task listeners.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hooks into DropboxTask through doInBackground5, onPreExecute, onPostExecute and onCancelled,
     * and is started with execute2. A failure in doUpload leads to onCancelled rather than
     * onPostExecute.
     */
    private class DriveUploadTask extends DropboxTask {

        ProgressDialog progressDialog;
        private Drive drive = null;
        private Exception exception = null;
        private Activity activity = null;

        /**
         * Builds a Drive client from the credential, a root URL taken from settings and the app
         * name. It then replaces the outer driveService, so each upload uses a fresh service.
         */
        public DriveUploadTask(Activity activity, GoogleAccountCredential credential) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            this.activity = activity;

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            drive = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setRootUrl(SettingsPrefs.getDriveUrl(activity))
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
            driveService = new com.zenvetec.mdscan.DriveService(drive);
        }

        /**
         * Blocks on each Task in turn. The fixed folder name is searched across the whole drive
         * and created at root when it is missing. The uploaded file is then fetched again to read
         * its webViewLink. If no folder id was found, "" is returned. Any exception is stored, the
         * task is cancelled and null is returned, and onCancelled then reports the error.
         */
        protected String doUpload(Void... params) {
            try{
                DriveFile mainFolder = (DriveFile) Tasks.await(driveService.findFolderAsync("MDScan PDFs (shared)"));
                String mfid = null;

                if(mainFolder != null){
                    mfid = mainFolder.getId();
                }

                if(mfid == null){
                    mainFolder = (DriveFile) Tasks.await(driveService.createFolderAsync("MDScan PDFs (shared)", null));
                    mfid = mainFolder.getId();
                }

                String linkUrl = "";
                String id;

                if(mfid != null) {
                    File file = new File(filePath);
                    DriveFile driveFile = (DriveFile) Tasks.await(driveService.uploadFileAsync(file, "application/pdf", mfid, true));
                    id = driveFile.getId();
                    driveFile = (DriveFile) Tasks.await(driveService.getFileInfoAsync(id));
                    linkUrl = driveFile.getWebViewLink();
                }

                return linkUrl;

            }catch(Exception e) {
                this.exception = e;
                cancel(true);
                return null;
            }
        }

        /**
         * A null result gives a generic toast. Otherwise the link is shared under the pendingTitle
         * given to startSignIn.
         */
        protected void showUploadResult(String result){
            progressDialog.dismiss();
            if (result != null) {
                AppUtils.shareLink(activity, pendingTitle, result);
            } else {
                showToast(activity, "Unknown error!");
            }
        }

        @Override
        protected Object doInBackground5(Object[] objects) {
            return doUpload((Void[])objects);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            showUploadResult((String)result);
        }

        /**
         * With no stored exception the progress dialog is only dismissed. A Play Services error
         * shows the resolution dialog, and any other error shows its message as a toast. A
         * recoverable auth error starts the consent screen with requestAuthorization, and
         * approving it makes onActivityResult call startUpload again.
         */
        @Override
        public void onCancelled() {
            progressDialog.dismiss();
            if (exception != null) {
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesError(activity, ((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    Intent intent = ((UserRecoverableAuthIOException) exception).getIntent();
                    AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestAuthorization);
                } else {
                    showToast(activity, exception.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Needs credential to be set, which happens in onSignedIn. Without a selected account the
     * chooser runs, and its result later calls this method again.
     */
    private void startUpload(Activity activity){
        if(credential.getSelectedAccountName() == null) {
            startAccountChooser(activity);
        }else{
            if (isNetworkAvailable(activity)) {
                // A new task is created for each attempt, so retries after authorization start
                // from folder lookup.
                new DriveUploadTask(activity, credential).execute2(new Void[0]);
            } else {
                showToast(activity, "No network connection available.");
            }
        }
    }

    /**
     * Stores the file path and title for the later upload, then requests email and the drive.file
     * scope at sign-in.
     */
    public void startSignIn(String fileName, Activity activity, String pendingTitle) {
        this.filePath = fileName;
        this.pendingTitle = pendingTitle;

        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, signInOptions);

        // The result of the signInIntent is handled in {@link #handleSignInResult}.
        AppUtils.startActivityForResultCompat(activity, googleSignInClient.getSignInIntent(), AppEnvironment.requestSignIn);
    }

}
