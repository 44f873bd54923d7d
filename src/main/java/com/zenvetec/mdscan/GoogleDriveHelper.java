/*
 * Keeps a document's PDF in a Google Drive folder whose name comes from the autosave settings.
 * sync and scheduleUpload pass the work to one static single-thread executor, so jobs from all
 * instances run one at a time in the order they were submitted. performSync only updates a Drive
 * file the document already has in that folder. uploadDocument creates the folder if it is
 * missing, deletes the previous copy, exports a PDF when no path is given, uploads it and records
 * the new file id. Both paths sign in from the last account or through a silent sign-in and build
 * a Drive client with the drive.file scope. Failures become toasts on the activity's UI thread.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleDriveHelper
{

    /**
     * Static, so every instance shares one worker thread and blocking Drive calls never overlap.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private GoogleSignInAccount signInAccount = null;
    private DriveService driveService;
    /**
     * Set at the start of uploadDocument and cleared when either job exits for lack of an account
     * or on an exception.
     */
    private static boolean syncing = false;
    /**
     * Static count of interactive sign-in prompts made by scheduleUpload across all instances.
     */
    private static int retryCount = 0;
    /**
     * These fields are filled by uploadDocument from its arguments; the later steps of the upload
     * read appContext, document and title from them.
     */
    private Context appContext = null;
    private ScanDocument document = null;
    private String filePath = null;
    private String title = null;
    private boolean checkModified = false;
    private String folderName = null;


    private void runSync(final Activity activity, final ScanDocument doc) {

        performSync(activity, doc);
    }

    /**
     * Blocks on Tasks.await, so it must run off the main thread; sync provides that by queueing it
     * on the executor.
     */
    public void performSync(final Activity activity, final ScanDocument doc) {

        signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        folderName = SettingsPrefs.getAutosaveFolderName(activity);
        try {

            if (signInAccount == null) {
                // Silent signin using cached credentials
                silentSignIn(activity);
            }

            // Checked again because the silent sign-in may also leave the account null, in which
            // case nothing is synced.
            if (signInAccount == null) {
                syncing = false;
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    activity, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(signInAccount.getAccount());

            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential)
                            .setRootUrl(SettingsPrefs.getDriveUrl(activity))
                            .setApplicationName(activity.getString(R.string.app_name))
                            .build();

            driveService = new DriveService(googleDriveService);

            String fileId = DriveHelper.getDriveFileId(activity, doc);

            // An empty id means the document has no recorded Drive file, so the method returns
            // without contacting Drive.
            if (fileId.length() == 0) return;

            // Looks up the folder by name; a missing folder ends the sync, because this path never
            // creates one.
            DriveFile driveFile = Tasks.await(driveService.findFolderAsync(folderName));
            String folderId = driveFile != null ? driveFile.getId() : null;

            if (folderId == null) {
                return;
            }


            // Only a file already stored in the folder gets updated
            boolean has = Tasks.await(driveService.hasFileInFolderAsync(fileId, folderId));
            if (!has)  {
                return;
            }

            // Passes the id, the PDF MIME type and a name built from the safe title, so a title of
            // Receipts gives Receipts.pdf.
            Tasks.await(driveService.updateFileAsync(fileId, "application/pdf", doc.getSafeTitle() + ".pdf"));

        } catch (ExecutionException e) {
            syncing = false;
            showError(activity, e.getLocalizedMessage());
        } catch (InterruptedException e) {
            syncing = false;
            showError(activity, e.getLocalizedMessage());
        }  catch (Exception e) {

            syncing = false;
            showError(activity, e.getLocalizedMessage());
        }
    }

    /**
     * Posts the toast to the UI thread because callers run on the executor thread; for a context
     * that is not an Activity, the message is dropped.
     */
    private static void showError(Context context, final String text) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * If the silent sign-in has already succeeded, its result is used at once; otherwise the
     * method blocks until it finishes, and a failed sign-in surfaces as an ExecutionException in
     * the caller's catch.
     */
    private void silentSignIn(Context context)
            throws InterruptedException, ExecutionException
    {

        // Get the user's GoogleSignInAccount
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        // Explicitly build sign-in client
        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);

        Task<GoogleSignInAccount> task = client.silentSignIn();

        if (task.isSuccessful()) {
            signInAccount = task.getResult();
        } else {
            signInAccount = Tasks.await(task);
        }

    }

    /**
     * Unlike the silent path, this also requests the email address and needs an Activity to launch
     * the sign-in screen; its result comes back under AppEnvironment.requestCodeY.
     */
    public void requestSignIn(Context context) {

        GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .build();

        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);

        Intent intent = client.getSignInIntent();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            AppUtils.startActivityForResultCompat(activity, intent, AppEnvironment.requestCodeY);
        }
    }

    public void sync(final Activity activity, final ScanDocument doc) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                runSync(activity, doc);
            }
        });
    }

    /**
     * When no account is signed in, it prompts for sign-in and still queues the upload, which then
     * tries a silent sign-in.
     */
    public void scheduleUpload(final Context context, final ScanDocument doc, final String filePath, final String title, final boolean checkModified) {
        signInAccount = GoogleSignIn.getLastSignedInAccount(context);

        if (signInAccount  == null) {

            try {
                // With the counter at 0, 1 and 2, the first three calls without an account prompt;
                // on the fourth the counter is 3, so it is reset and Drive autosave is switched
                // off instead.
                if (retryCount > 2)
                {
                    retryCount = 0;
                    SettingsPrefs.setAutosaveDrive(context, false);
                    return;
                }
                retryCount++;
                requestSignIn(context);
            }catch(Exception e)
            {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadDocument(context,  doc, filePath, title, checkModified);
            }
        });

    }

    public void uploadDocument(Context context, ScanDocument doc, String filePath, String title, boolean checkModified) {

        // When checkModified is set, the upload is skipped if the recorded Drive time is newer
        // than the document, for example 2000 against 1500.
        if (checkModified && DriveHelper.getDriveFileTime(context, doc) > doc.getLastModified(context)) return;

        syncing = true;
        appContext = context;
        document = doc;
        this.filePath = filePath;
        this.title = title;
        this.checkModified = checkModified;

        folderName = SettingsPrefs.getAutosaveFolderName(context);

        signInAccount = GoogleSignIn.getLastSignedInAccount(context);
        try {

            if (signInAccount == null) {
                // Silent signin using cached credentials
                silentSignIn(context);
            }

            if (signInAccount == null) {
                syncing = false;
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(signInAccount.getAccount());

            Drive googleDriveService =
                    new Drive.Builder(
                            AndroidHttp.newCompatibleTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential)
                            .setRootUrl(SettingsPrefs.getDriveUrl(context))
                            .setApplicationName(context.getString(R.string.app_name))
                            .build();


            driveService = new DriveService(googleDriveService);

            String folderId = null;
            // Create the folder if it does not exist
            DriveFile file = Tasks.await(driveService.findFolderAsync(folderName));
            folderId = file != null ? file.getId() : null;
            // A newly created folder cannot hold the old copy, so only an existing folder is
            // searched for the previous file to delete.
            if (folderId == null) {

                file = Tasks.await(driveService.createFolderAsync(folderName, null));
                folderId = file.getId();

            } else {

                // Delete the previously uploaded file of this document.
                String fileId = DriveHelper.getDriveFileId(context, doc);
                boolean has = Tasks.await(driveService.hasFileInFolderAsync(fileId, folderId));
                if (has)  {
                    // Deleting first and recording the new id after the upload means each document
                    // keeps at most one uploaded copy tracked in DriveHelper.
                    Tasks.await(driveService.deleteFileAsync(fileId));
                }
            }

            // Export the document to PDF if no file was given
            if (filePath == null) {
                // This assigns the method parameter, which shadows the field, so this.filePath
                // keeps the value it was given.
                filePath = AppUtils.getPdfPath(appContext, this.title);
                PdfExporter.savePdfToFile(document, appContext, filePath, false);
            }

            file = Tasks.await(driveService.uploadFileAsync(new File(filePath), "application/pdf", folderId, false));
            // Saving the new id lets the next upload delete this copy and lets performSync find
            // it.
            DriveHelper.setDriveFileId(appContext, document, file.getId());

        } catch (ExecutionException e) {
            syncing = false;
            showError(appContext, e.getLocalizedMessage());
        } catch (InterruptedException e) {
            syncing = false;
            showError(appContext, e.getLocalizedMessage());
        }  catch (Exception e) {

            syncing = false;
            showError(appContext, e.getLocalizedMessage());
        }

    }


    /** Signs the user out of Google Drive. */
    public void signOut(final Activity activity) {

        // Returns quietly when no account is signed in, so no sign-out request is sent.
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }

        try {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                            .build();
            // Build a GoogleSignInClient with these options.
            GoogleSignInClient googleSignInClient =
                    GoogleSignIn.getClient(activity, signInOptions);


            googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                public void onComplete(Task<Void> task) {

                }
            });

        } catch (Exception e) {
            showError(activity, e.getLocalizedMessage());
        }
    }
}
