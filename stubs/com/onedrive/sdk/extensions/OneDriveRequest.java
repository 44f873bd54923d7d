// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// One request builder and request for every item the SDK's fluent calls name (drive, root, item by
// id or path, content, upload session, sharing link); T is what the request yields. With no
// service to reach, every request fails with ServiceNotAvailable.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.Option;

import java.io.InputStream;
import java.util.List;

public class OneDriveRequest<T> {
    private final String path;

    OneDriveRequest(String path) {
        this.path = path;
    }

    public OneDriveRequest<Item> getRoot() {
        return new OneDriveRequest<>(path + "/root");
    }

    public OneDriveRequest<Item> getItems(String id) {
        return new OneDriveRequest<>(path + "/items/" + id);
    }

    public OneDriveRequest<Item> getItemWithPath(String itemPath) {
        return new OneDriveRequest<>(path + ":/" + itemPath + ":");
    }

    public OneDriveRequest<InputStream> getContent() {
        return new OneDriveRequest<>(path + "/content");
    }

    public OneDriveRequest<UploadSession> getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
        return new OneDriveRequest<>(path + "/createUploadSession");
    }

    public OneDriveRequest<Permission> getCreateLink(String type) {
        return new OneDriveRequest<>(path + "/createLink");
    }

    public OneDriveRequest<T> buildRequest() {
        return this;
    }

    public OneDriveRequest<T> buildRequest(List<Option> options) {
        return this;
    }

    public T get() {
        throw unavailable();
    }

    public void get(ICallback<T> callback) {
        callback.failure(unavailable());
    }

    public T post() {
        throw unavailable();
    }

    public void post(ICallback<T> callback) {
        callback.failure(unavailable());
    }

    public T patch(Item item) {
        throw unavailable();
    }

    private ClientException unavailable() {
        return new ClientException("OneDrive is not available: " + path, null, OneDriveErrorCodes.ServiceNotAvailable);
    }
}
