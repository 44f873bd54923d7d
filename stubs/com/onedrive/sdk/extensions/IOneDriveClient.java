// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    IAuthenticator getAuthenticator();

    OneDriveRequest<Drive> getDrive();
}
