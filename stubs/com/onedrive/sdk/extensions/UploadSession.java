// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// An upload session (its upload address); its provider sends a stream in chunks.
package com.onedrive.sdk.extensions;

import java.io.InputStream;

public class UploadSession {
    public String uploadUrl;
    final OneDriveClient client;

    UploadSession(OneDriveClient client, String uploadUrl) {
        this.client = client;
        this.uploadUrl = uploadUrl;
    }

    public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream stream, long streamSize, Class<T> type) {
        return new ChunkedUploadProvider<>(this, stream, streamSize, type);
    }
}
