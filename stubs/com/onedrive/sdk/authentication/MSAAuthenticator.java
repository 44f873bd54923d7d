// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// The Microsoft account sign-in that the app configures; the local account signed in by
// OneDriveClient.Builder keeps nothing, so logging out always succeeds.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator implements IAuthenticator {
    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public void logout(ICallback<Void> callback) {
        callback.success(null);
    }
}
