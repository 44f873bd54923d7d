// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// An upload session; its provider sends a stream in chunks.
package com.onedrive.sdk.extensions;

import java.io.InputStream;

public class UploadSession {
    public String uploadUrl;

    public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream stream, long streamSize, Class<T> type) {
        return new ChunkedUploadProvider<>(this, client, stream, streamSize);
    }
}
