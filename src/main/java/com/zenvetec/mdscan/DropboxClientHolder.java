package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.zenvetec.mdscanlite.R;

/**
 * A single Dropbox client for the whole process. initClient must succeed before getClient is
 * called.
 */
abstract public class DropboxClientHolder {
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) throw new IllegalStateException("Client not initialized.");

        return client;
    }

    public static void initClient(Context context, String token) {
        // Once a client exists, later tokens are ignored until clearClient is called.
        if (client == null) {
            DbxCredential cred = null;
            try {
                cred = DbxCredential.Reader.readFully(token);
            } catch(Exception ignored) {
                // An unreadable credential leaves client null, so getClient keeps throwing.
                return;
            }
            DbxRequestConfig requestConfig = new DbxRequestConfig(context.getString(R.string.app_name));
            client = new DbxClientV2(requestConfig, cred);
        }
    }

    public static void clearClient() {
        client = null;
    }
}
