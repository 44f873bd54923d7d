// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
