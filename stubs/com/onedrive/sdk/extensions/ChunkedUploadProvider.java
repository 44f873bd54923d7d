// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// Sends a stream to an upload session; the service can't be reached, so the upload fails.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.Option;

import java.io.InputStream;
import java.util.List;

public class ChunkedUploadProvider<T> {
    private final UploadSession session;

    ChunkedUploadProvider(UploadSession session, IOneDriveClient client, InputStream stream, long streamSize) {
        this.session = session;
    }

    public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) {
        callback.failure(new ClientException("OneDrive upload is not available", null, OneDriveErrorCodes.ServiceNotAvailable));
    }
}
