/*
 * Connects to OneDrive through the MSA authenticator and starts rename and upload tasks for
 * scanned documents. The built client is held in a static field, so after one connect succeeds,
 * later connects from any instance report success at once without a new sign-in. signOut clears
 * that client only after logout succeeds. The two connection helpers differ only in how they react
 * to failure: both turn OneDrive autosave off, and the preference variant also resets a settings
 * switch. Task creation and start are serialized on a shared static lock.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

public class OneDriveManager {

    /**
     * onSuccess is called when a client already exists or was just built; onFailure gets the SDK's
     * ClientException when sign-in fails.
     */
    interface AuthCallback {
        public void onSuccess();
        public void onFailure(Exception exception);
    }

    final MSAAuthenticator authenticator = new MSAAuthenticator() {
        @Override
        public String getClientId() {
            return "YOUR_ONEDRIVE_CLIENT_ID";
        }
        @Override
        public String[] getScopes() {
            // offline_access lets the sign-in keep access through a refresh token.
            return new String[]{"onedrive.readwrite", "offline_access", "openid"};
        }
    };


    /**
     * Shared by every OneDriveManager instance. Null means never connected or signed out.
     */
    static IOneDriveClient oneDriveClient = null;
    static final Object lock = new Object();

    public void connectOneDrive(Context context) {
        connect(context, new AuthCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception exception) {
                // A failed sign-in turns OneDrive autosave off in settings.
                SettingsPrefs.setAutosaveOnedrive(context, false);
            }
        });
    }

    /**
     * Same as connectOneDrive, but it also turns the switch on after signing in, and back to the
     * stored autosave value after a failure.
     */
    public void connectAndUpdatePreference(Context context, Preference preference) {
        connect(context, new AuthCallback() {
            @Override
            public void onSuccess() {
                // Only a SwitchPreference is updated; other preference types are left as they are.
                if (preference instanceof SwitchPreference) ((SwitchPreference) preference).setChecked(true);
            }

            @Override
            public void onFailure(Exception exception) {
                SettingsPrefs.setAutosaveOnedrive(context, false);
                if (preference != null && preference instanceof SwitchPreference) {
                    SwitchPreference swPref = (SwitchPreference) (preference);
                    // Autosave was just set to false, so reading it back unchecks the switch.
                    swPref.setChecked(SettingsPrefs.isAutosaveOnedrive(context));
                }
            }
        });
    }


    public void connect(Context context, final AuthCallback callback) {
        // Contexts that are not an Activity are ignored and neither callback is called, because
        // the login flow needs an Activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Building the client runs the login, and its outcome arrives in callback1.
            if (oneDriveClient == null) {
                final IClientConfig config = DefaultClientConfig.createWithAuthenticator(this.authenticator);
                ICallback<IOneDriveClient> callback1 = new ICallback<IOneDriveClient>() {
                    @Override
                    public void success(final IOneDriveClient result) {
                        oneDriveClient = result;
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void failure(final ClientException ex) {
                        if (callback != null) callback.onFailure(ex);
                    }
                };
                new OneDriveClient
                        .Builder()
                        .fromConfig(config)
                        .loginAndBuildClient(activity, callback1);
            } else {
                // An existing client counts as connected without any further check.
                if (callback != null) callback.onSuccess();
            }
        }
    }


    public void startRenameTask(Activity activity, ScanDocument scannedDocument) {
        synchronized (lock) {
            // The OneDrive item id stored for this document. When none is stored there is nothing
            // to rename.
            String pdfFile = DriveHelper.getOneDriveItemId(activity, scannedDocument);
            if ((pdfFile == null) || (pdfFile.length() == 0)) return;
            OneDriveRenameTask task = new OneDriveRenameTask(activity, scannedDocument, pdfFile);
            task.execute2(new Void[0]);
        }
    }

    public void startUploadTask(Context context, ScanDocument scannedDocument, String imagesPdfPath, String pdfFile, boolean overwriteExisting) {
        if (overwriteExisting) {
            // With overwriteExisting set, an upload that is newer than the document's last change
            // is skipped. For example, last upload 5000 and last change 4000 skips; equal times
            // upload. Without the flag the upload always starts.
            long lastUpload = DriveHelper.getOneDriveItemTime(context, scannedDocument);
            long lastUpdate = scannedDocument.getLastModified(context);
            if (lastUpload > lastUpdate) return;
        }
        synchronized (lock) {
            OneDriveUploadTask task = new OneDriveUploadTask(context, scannedDocument, imagesPdfPath, pdfFile, overwriteExisting);
            task.execute2(new Void[0]);
        }
    }

    public void signOut(Activity activity) {
        // We need to have a client to log out
        if (oneDriveClient == null) {
            return;
        }

        // On success the static client is dropped so the next connect builds a new one; on failure
        // it is kept.
        oneDriveClient.getAuthenticator().logout(new ICallback<Void>() {
            @Override
            public void success(final Void result) {
                oneDriveClient = null;
            }

            @Override
            public void failure(final ClientException ex) {
            }
        });
    }
}
