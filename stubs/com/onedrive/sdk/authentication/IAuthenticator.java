// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// The sign-in of a client.
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public interface IAuthenticator {
    void logout(ICallback<Void> callback);
}
