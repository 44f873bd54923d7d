/*
 * Renames an uploaded PDF in the Dropbox autosave folder to the document's title and records the
 * file's new id. The constructor resolves an access token, caches it in private preferences, and
 * sets up the Dropbox client through the shared holder. start then launches the task: its
 * background step runs renameFile and its completion step does nothing. Errors during the rename
 * appear as a long toast when the context is an Activity.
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

public class DropboxSendLinkTask extends DropboxTask {
    private Context context = null;
    private ScanDocument documents = null;
    /**
     * Folder name without slashes; paths are built as "/" + remoteFolder.
     */
    private String remoteFolder;
    private String fileId;
    private String baseName;
    private DbxClientV2 client;
    private DropboxAccountManager tokenStore = new DropboxAccountManager();

    /**
     * Initializes the Dropbox client from the stored access token.
     */
    public DropboxSendLinkTask(Context context, ScanDocument documents, String fileId) {
        this.context = context;
        this.documents = documents;
        this.baseName = documents.getSafeTitle();
        this.remoteFolder = SettingsPrefs.getAutosaveFolderName(context);
        this.fileId = fileId;
        // A token found in this cache is used as is. Otherwise the stored credentials are copied
        // into it, so later tasks skip that lookup.
        SharedPreferences prefs = context.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken == null) {

            accessToken = DropboxAccountManager.getStoredCredentials();
            if (accessToken == null) {
                // With no token at all the constructor stops here, leaving client unset.
                return;
            }


            prefs.edit()
                    .putString("access-token-cr", accessToken)
                    .apply();
        }
        DropboxClientHolder.initClient(context, accessToken);
        PicassoHolder.initPicasso(this.context, DropboxClientHolder.getClient());
        client = DropboxClientHolder.getClient();
        tokenStore.ensureLinked(this.context);


    }

    /**
     * Finds the file by id in one listing of the folder and moves it to Title.pdf. If another file
     * already holds that name, it moves the file to the first free Title(n).pdf instead. Name
     * clashes are compared case-insensitively and only against file entries, not folders.
     */
    private void renameFile(String fileId) {

        try {
            String name = documents.getSafeTitle();
            name += ".pdf";

            ListFolderResult result = client.files().listFolder("/" + remoteFolder);
            final int size = result.getEntries().size();
            int key = 1;
            FileMetadata file = null;
            boolean renamed = false;


            for (int j = 0; j < size; j++) {
                Metadata entry = result.getEntries().get(j);
                if (entry instanceof FileMetadata) {
                    FileMetadata fileData = ((FileMetadata) entry);
                    // The target is matched by exact id; any other file called name, ignoring
                    // case, marks a clash.
                    if (fileId.compareTo(fileData.getId()) == 0) {
                        file = (FileMetadata) entry;
                    }
                    else if (entry.getName().compareToIgnoreCase(name) == 0) {
                        renamed = true;
                    }
                }

                // Once both the target and a clash are known, the rest of the listing need not be
                // scanned.
                if (file != null && renamed) {
                    break;
                }

            }


            // The file is not in the listing, so there is nothing to rename.
            if (file == null) {
                return;
            }

            // A file that already carries the plain name is not moved.
            if (!renamed && file.getName().equals(name)) {
                return;
            }

            String pathLower = file.getPathLower();


            // Tries suffixes from 1 upward against the same listing. For example, with Scan.pdf
            // and Scan(1).pdf already present, key 1 clashes, key 2 is free, and the result is
            // Scan(2).pdf. The target's own current name also counts as taken here.
            while (renamed) {
                // compute new name

                name = documents.getSafeTitle();
                name += "(" + Integer.toString(key) + ").pdf";

                // check if name used
                renamed = false;

                for (int j = 0; j < size; j++) {
                    Metadata entry = result.getEntries().get(j);
                    if (entry instanceof FileMetadata) {
                        if (entry.getName().compareToIgnoreCase(name) == 0) {
                            renamed = true;
                        }
                    }
                    if (renamed) {
                        break;
                    }

                }

                key++;
            }

            // The move starts from the target's lowercased path; the returned metadata supplies
            // the id stored for this document.
            FileMetadata renamedFile = (FileMetadata) client.files().move(pathLower, "/" + remoteFolder + "/" + name);
            DriveHelper.setDropboxFileId(context, documents, renamedFile.getId());
        } catch (Throwable e) {
            showError(context, e.getLocalizedMessage());
        }
    }

    private void showError(final Context ctx, final String text) {
        // With a non-Activity context the error message is dropped without a toast.
        if (ctx instanceof Activity) {
            ((Activity) ctx).runOnUiThread(
                    new Runnable() {
                        public void run() {
                            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    protected Void doWork(Void... params) {
        renameFile(fileId);
        return null;
    }


    protected void onDone(Void result) {
    }


    public DropboxSendLinkTask start() {
        // Returns this so construction and launch can be chained.
        super.execute2(new Void[0]);
        return this;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Forwards the untyped task callback to the typed doWork.
        return doWork((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDone((Void) result);
    }
}
