/*
 * Keeps one process-wide Dropbox client. initClient builds it once from a serialized credential,
 * and getClient hands it out but throws until then. clearClient drops it so the next initClient
 * builds a fresh one, e.g. with a new token or server address.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.zenvetec.mdscanlite.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

abstract public class DropboxClientHolder {
    /**
     * Null means not yet built; this static field is shared by all three methods.
     */
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) throw new IllegalStateException("Client not initialized.");

        return client;
    }

    public static void initClient(Context context, String token) {
        // While a client exists, a later call with a different token has no effect until
        // clearClient is called.
        if (client == null) {
            DbxCredential cred = null;
            try {
                // A token that doesn't parse as a credential returns at once and leaves client
                // null, so getClient keeps throwing.
                cred = DbxCredential.Reader.readFully(token);
            } catch(Exception ignored) {
                return;
            }
            // A null address keeps the SDK's default requestor and hosts.
            String url = SettingsPrefs.getDropboxUrl(context);
            DbxRequestConfig.Builder requestConfig = DbxRequestConfig.newBuilder(context.getString(R.string.app_name));
            if (url != null) {
                // The SDK's hosts take no port: each request goes to the address in their place, which
                // is trusted as the platform trusts it, not by the SDK's pinned Dropbox certificates.
                requestConfig.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected HttpURLConnection prepRequest(String request, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
                        // Only the leading scheme-and-host part is replaced, so the path and query
                        // are kept and appended to url; url is therefore expected without a
                        // trailing slash.
                        return super.prepRequest(request.replaceFirst("^https://[^/]+", url), headers, streaming);
                    }

                    @Override
                    protected void configureConnection(HttpsURLConnection connection) {
                        connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    }
                });
            }
            client = new DbxClientV2(requestConfig.build(), cred);
        }
    }

    public static void clearClient() {
        client = null;
    }
}
