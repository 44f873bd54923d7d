/*
 * Uploads in runInBackground and reports in onPostExecute. The file is read from the Uri's path
 * and sent to folder + "/" + its name. Any exception is caught and kept in error rather than
 * thrown, and onPostExecute picks onError or onUploaded from that. With share set, makeSharedLink
 * runs after the upload on the uploaded path, and its Url is kept for the callback to read through
 * getSharedUrl.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads a local file (params: its Uri, the remote folder) to Dropbox, overwriting a file of the
 * same name, and with share set also makes a shared link. The callback runs on the UI thread.
 */
public class DropboxUploadTask2 extends BackgroundTask {

    public interface DropboxUploadCallback {
        void onUploaded(FileMetadata result, DropboxUploadTask2 task);

        void onError(Exception e);
    }

    private final DbxClientV2 client;
    private final DropboxUploadCallback callback;
    private final boolean share;
    private Exception error;
    private String sharedUrl;

    public DropboxUploadTask2(Context context, DbxClientV2 client, DropboxUploadCallback callback, boolean share) {
        this.client = client;
        this.callback = callback;
        this.share = share;
    }

    /** The shared link made after the upload, or null without share. */
    public String getSharedUrl() {
        return sharedUrl;
    }

    @Override
    protected Object runInBackground(Object... params) {
        try {
            Uri uri = Uri.parse((String) params[0]);
            // A missing or null folder gives "", so the file goes to the root: "scan.pdf" becomes
            // "/scan.pdf".
            String folder = params.length > 1 && params[1] != null ? (String) params[1] : "";
            File file = new File(uri.getPath());
            String remotePath = folder + "/" + file.getName();
            FileMetadata metadata;
            // try-with-resources closes the stream whether or not the upload throws.
            try (InputStream in = new FileInputStream(file)) {
                metadata = client.files().uploadBuilder(remotePath)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            }
            // A failure while sharing lands in the same catch, so onError is called even though
            // the file is already uploaded.
            if (share)
                sharedUrl = makeSharedLink(metadata.getPathLower());
            return metadata;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    private String makeSharedLink(String path) throws DbxException {
        try {
            return client.sharing().createSharedLinkWithSettings(path).getUrl();
        } catch (CreateSharedLinkWithSettingsErrorException e) {
            // The file already has a link: use it.
            ListSharedLinksResult links = client.sharing().listSharedLinksBuilder()
                    .withPath(path).withDirectOnly(true).start();
            // Only the first listed link is used; an empty list rethrows the creation error.
            for (SharedLinkMetadata link : links.getLinks())
                return link.getUrl();
            throw e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // error is set only in the catch, which also returns null, so either test sends the task
        // to onError.
        if (error != null || result == null)
            callback.onError(error);
        else
            callback.onUploaded((FileMetadata) result, this);
    }
}
