/*
 * Links, tracks and unlinks a Dropbox account and starts uploads of scanned documents. The
 * serialised credential is kept under "access-token-cr" in the private "dropbox_send_link"
 * preferences. syncAccountState and ensureLinked copy it there from the SDK's current credential,
 * and unlinkAccount asks Dropbox to revoke it and then clears it. Upload starts are made under
 * sendLock, so their start calls never overlap.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.zenvetec.mdscanlite.R;

import java.util.ArrayList;

public class DropboxAccountManager {

    public static final String dropboxAppKey = StoreConfig.apiKey;
    static final Object sendLock = new Object();
    static Object linkLock = new Object();

    public static void startPendingUpload(Context context, ScanDocument scanDocument) {
        synchronized (sendLock) {

            String scanName = DriveHelper.getDropboxFileId(context, scanDocument);
            // Nothing is started when the document has no stored Dropbox file id, whether null or
            // empty.
            if (scanName == null || scanName.length() == 0) {
                return;
            }

            DropboxSendLinkTask task = new DropboxSendLinkTask(
                    context,
                    scanDocument,
                    scanName
            );
            task.start();
        }
    }

    public static void startShareUpload(Context context, ScanDocument scanDocument, String sourcePath, String remoteFileName, boolean skipIfNewer) {
        // With skipIfNewer set, an upload stamped later than the document's last change is
        // skipped; equal times still upload. This check runs outside the lock.
        if (skipIfNewer) {
            long uploadTime = DriveHelper.getDropboxFileTime(context, scanDocument);
            long lastModified = scanDocument.getLastModified(context);
            if (uploadTime > lastModified) {
                return;
            }
        }
        synchronized (sendLock) {
            new DropboxUploadTask(context, scanDocument, sourcePath, remoteFileName, skipIfNewer).startSync();
        }
    }

    /**
     * Returns the SDK's current credential in its string form, or null when the SDK holds none.
     */
    public static String getStoredCredentials() {
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null) {
            return DbxCredential.Writer.writeToString(credential);
        }
        return null;
    }

    public static void syncAccountState(PreferenceFragmentCompat prefsActivity2) {
        SharedPreferences prefs = prefsActivity2.getActivity().getSharedPreferences("dropbox_send_link", Activity.MODE_PRIVATE);

        // A credential from the SDK takes priority: it is saved, Dropbox autosave is turned on,
        // and the autosave fragment redraws its switch.
        String storedCred = getStoredCredentials();
        if (storedCred != null && storedCred.length() > 0) {
            prefs.edit().putString("access-token-cr", storedCred).apply();
            SettingsPrefs.setAutosaveDropbox(prefsActivity2.getActivity(), true);
            if (prefsActivity2 instanceof SettingsActivityX.AutosavePreferenceFragment) {
                ((SettingsActivityX.AutosavePreferenceFragment) prefsActivity2).refreshDropboxSwitch();
            }
            return;
        }

        // Without an SDK credential, autosave is turned off only when no token was saved either; a
        // saved token leaves the settings untouched.
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken == null || accessToken.length() == 0) {
            SettingsPrefs.setAutosaveDropbox(prefsActivity2.getActivity(), false);
            if (prefsActivity2 instanceof SettingsActivityX.AutosavePreferenceFragment) {
                ((SettingsActivityX.AutosavePreferenceFragment) prefsActivity2).refreshDropboxSwitch();
            }
        }
    }

    /**
     * Requests PKCE authorisation with scopes for reading account info, reading and writing file
     * content, and reading sharing data, using the app name as the client identifier.
     */
    public static void startOAuthLogin(Context context) {
        String clientIdentifier = context.getString(R.string.app_name);
        DbxRequestConfig requestConfig = new DbxRequestConfig(clientIdentifier);
        java.util.List<String> scopes = new ArrayList<>();
        scopes.add("account_info.read");
        scopes.add("files.content.write");
        scopes.add("files.content.read");
        scopes.add("sharing.read");
        Auth.startOAuth2PKCE(context, dropboxAppKey, requestConfig, scopes);
    }

    /**
     * Returns true on every path. A token missing from preferences is copied from the SDK, and
     * when neither has one, OAuth login is launched and the method returns without waiting for it.
     */
    public boolean ensureLinked(Context context) {
        boolean has = true;

        SharedPreferences prefs = context.getSharedPreferences("dropbox_send_link", Activity.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken == null) {
            String storedCred = getStoredCredentials();
            if (storedCred != null) {
                prefs.edit().putString("access-token-cr", storedCred).apply();
                accessToken = storedCred;
            }
        }
        if (accessToken == null) {
            startOAuthLogin(context);
        }

        return has;

    }

    public void unlinkAccount(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dropbox_send_link", Activity.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken != null) {
            DropboxClientHolder.initClient(activity, accessToken);
            final DbxClientV2 client = DropboxClientHolder.getClient();
            if (client != null) {
                // Revocation is a network call, so it runs on its own thread; any failure there is
                // ignored and the cached client stays set.
                Thread t = new Thread() {
                    public void run() {
                        try {
                            client.auth().tokenRevoke();
                            DropboxClientHolder.clearClient();
                        } catch (Exception e) {
                            // Ignore revoke failures. Local token clear is handled below.
                        }
                    }
                };
                t.start();
            }
            // The saved token is cleared at once, without waiting for the revoke. Putting null
            // removes the key, and clearing AuthActivity.result drops the SDK's held login result.
            prefs.edit().putString("access-token-cr", null).apply();
            AuthActivity.result = null;
        }
    }

}
