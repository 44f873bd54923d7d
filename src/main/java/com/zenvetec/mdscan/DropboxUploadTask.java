/*
 * Uploads a scanned document's PDF to a named Dropbox folder in the background, overwriting the
 * copy uploaded earlier when it can be found. The constructor resolves an access token and client,
 * and startSync runs runInBackground, which finds or creates the folder and then calls uploadFile.
 * uploadFile looks up the stored Dropbox file ID among the folder's entries and can skip an upload
 * that is not newer. It exports the PDF when no file path was given and records the ID of the
 * uploaded file. Failures become toasts, which appear only when the context is an Activity.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class DropboxUploadTask extends BackgroundTask<Void, Void, Void> {
    /**
     * Stays null when no token is found, and runInBackground then returns without any network
     * call.
     */
    private DbxClientV2 client = null;
    private Context context;
    private ScanDocument documentStore;
    /**
     * Existing file to upload; when null, uploadFile exports the document to a PDF path built from
     * fileName.
     */
    private String filePath;
    private String fileName;
    /**
     * When true, an existing remote copy whose server time is later than the document's last
     * modification is left in place.
     */
    private boolean skipIfNewer;
    /**
     * Read from settings once, at construction; the folder is looked up by this exact name in the
     * Dropbox root.
     */
    private String folderName;

    public DropboxUploadTask(Context context, ScanDocument documentStore, String filePath, String fileName, boolean skipIfNewer) {
        super();
        this.context = context;
        this.documentStore = documentStore;
        this.filePath = filePath;
        this.fileName = fileName;
        this.skipIfNewer = skipIfNewer;
        folderName = SettingsPrefs.getAutosaveFolderName(context);

        // A token cached in the dropbox_send_link preferences wins; if there is none, the account
        // manager's stored credentials are fetched and cached there for later tasks.
        SharedPreferences prefs = context.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken == null) {
            accessToken = DropboxAccountManager.getStoredCredentials();
            prefs.edit().putString("access-token-cr", accessToken).apply();
        }

        // Without a token the client stays unset and nothing is uploaded
        if (accessToken == null) return;

        // The client is shared through DropboxClientHolder, and this task keeps a reference to the
        // holder's client.
        DropboxClientHolder.initClient(context, accessToken);
        PicassoHolder.initPicasso(this.context, DropboxClientHolder.getClient());
        this.client = DropboxClientHolder.getClient();

    }

    // Do the upload Process
    private void uploadFile(Metadata folder) {
        // Runs on the background thread. Any failure in listing, export or upload ends this
        // attempt with a toast of the error message and no retry.
        try {
            WriteMode mode;
            boolean autorename;
            FileMetadata currentEntry = null;

            // The folder listing is searched for the file whose ID equals the one stored for this
            // document.
            ListFolderResult result = client.files().listFolder(folder.getPathLower());
            String storedId = DriveHelper.getDropboxFileId(context, documentStore);

            // Look for an already uploaded copy of this document
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    FileMetadata fileMetadata = (FileMetadata) metadata;
                    if (storedId.compareTo(fileMetadata.getId()) == 0) { // found
                        currentEntry = fileMetadata;
                        break;
                    }
                }
            }
            // Skip check with millisecond values: a server time of 5000 and a local modification
            // of 4000 return without uploading, while equal values still upload.
            if (skipIfNewer && currentEntry != null) {

                long lastUploaded = currentEntry.getServerModified().getTime();
                long lastModified = documentStore.getLastModified(context);
                Date dateLastModified = new Date(lastModified);

                if (lastModified < lastUploaded) {
                    return; // Not newer. skip it
                }
            }

            String file = filePath;

            // With no given file, the document is exported to a PDF while its monitor is held, so
            // code synchronizing on the same document cannot change it mid-export.
            if (file == null) {
                file = AppUtils.getPdfPath(context, fileName);
                synchronized (documentStore) {
                    PdfExporter.savePdfToFile(documentStore, context, file, false);
                }
            }
            InputStream inputStream = new FileInputStream(new File(file));
            try {
            // If file is new. save with new name Othwrewise overwirte.
            String name = currentEntry == null ? new File(file).getName() : currentEntry.getName();
            mode = currentEntry == null ? WriteMode.ADD : WriteMode.OVERWRITE;
            autorename = currentEntry == null;

            FileMetadata metadata = client.files().uploadBuilder("/" + folderName + "/" + name)
                    .withMode(mode)
                    .withAutorename(autorename)
                    .uploadAndFinish(inputStream);
            // The returned ID is stored, so the next upload of this document finds and overwrites
            // this file.
            DriveHelper.setDropboxFileId(context, documentStore,metadata.getId());
            } finally {
                inputStream.close();
            }
        } catch (Throwable t) {
            showToast(context, t.getLocalizedMessage());
        }
    }


    // Note: This method is executed in a background thread.
    private Metadata findOrCreateFolder() {
        // Root entries of any type are matched by exact, case-sensitive name; /folderName is
        // created when none match.
        Metadata metadata = null;
        try {
            // We look here for folder spesified in folderan name.
            ListFolderResult result = client.files().listFolder("");
            for (Metadata data : result.getEntries()) {
                if (data.getName().equals(folderName)) {
                    metadata = data;
                    break;
                }
            }

            // If couldn't find folder, we create one
            if (metadata == null) {
                metadata = client.files().createFolder("/" + folderName);
            }

        } catch (Throwable t) {
            showToast(context, t.getLocalizedMessage());
        }

        // Null after a failure, which makes runInBackground skip the upload.
        return metadata;
    }

    // Show message by toaster
    private void showToast(Context context, final String message) {
        // Toasts are posted through runOnUiThread, so a context that is not an Activity gets no
        // message.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // We do the folder find and upload
    @Override
    protected Void runInBackground(Void... params) {
        if (client == null) {
            return null;
        }

        // Find or create the target folder
        Metadata folder = findOrCreateFolder();
        if (folder != null) {
            uploadFile(folder);
        }
        return null;
    }

    /**
     * Runs the task through BackgroundTask.execute2 and returns it so the caller can keep or chain
     * it.
     */
    public DropboxUploadTask startSync() {
        super.execute2();
        return this;
    }

    /**
     * Nothing is done after the upload; errors have already been shown as toasts.
     */
    protected void onPostExecute(Void ret) {
    }

}
