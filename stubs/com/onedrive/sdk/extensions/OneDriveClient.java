// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// The OneDrive service can't be reached from here: signing in (loginAndBuildClient) always fails
// with AuthenticationFailure, so no client is ever built.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;

public class OneDriveClient {
    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            callback.failure(new ClientException("OneDrive sign-in is not available", null,
                    OneDriveErrorCodes.AuthenticationFailure));
        }
    }
}
