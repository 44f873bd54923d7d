// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.IAuthenticator;

public abstract class DefaultClientConfig implements IClientConfig {
    public static IClientConfig createWithAuthenticator(final IAuthenticator authenticator) {
        return () -> authenticator;
    }
}
