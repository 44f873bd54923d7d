// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// One request builder and request for every item the SDK's fluent calls name (drive, root, item by
// id or path, content, upload session, sharing link); T is what the request yields. The requests
// go to the client's service root over the served OkHttp 3 (OneDrive's REST calls: GET, POST with
// a JSON body, PATCH of an item's name); a callback is answered on the main thread.
package com.onedrive.sdk.extensions;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.Option;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OneDriveRequest<T> {
    private final OneDriveClient client;
    private final String url;
    private final Class<T> type;
    private final String body;

    OneDriveRequest(OneDriveClient client, String url, Class<T> type, String body) {
        this.client = client;
        this.url = url;
        this.type = type;
        this.body = body;
    }

    public OneDriveRequest<Item> getRoot() {
        return new OneDriveRequest<>(client, url + "/root", Item.class, null);
    }

    public OneDriveRequest<Item> getItems(String id) {
        return new OneDriveRequest<>(client, url + "/items/" + encode(id), Item.class, null);
    }

    public OneDriveRequest<Item> getItemWithPath(String itemPath) {
        return new OneDriveRequest<>(client, url + ":/" + encode(itemPath).replace("%2F", "/") + ":", Item.class, null);
    }

    public OneDriveRequest<InputStream> getContent() {
        return new OneDriveRequest<>(client, url + "/content", InputStream.class, null);
    }

    public OneDriveRequest<UploadSession> getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
        // The descriptor argument is ignored and the body is always an empty item, whereas the SDK
        // posts the descriptor's own properties when it creates the session.
        return new OneDriveRequest<>(client, url + "/upload.createSession", UploadSession.class, "{\"item\":{}}");
    }

    public OneDriveRequest<Permission> getCreateLink(String type) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        return new OneDriveRequest<>(client, url + "/action.createLink", Permission.class, json.toString());
    }

    public OneDriveRequest<T> buildRequest() {
        return this;
    }

    /** The options go with the request as query parameters. */
    public OneDriveRequest<T> buildRequest(List<Option> options) {
        return new OneDriveRequest<>(client, withOptions(url, options), type, body);
    }

    public T get() {
        return send("GET", null);
    }

    public void get(ICallback<T> callback) {
        inBackground(this::get, callback);
    }

    public T post() {
        return send("POST", body == null ? "{}" : body);
    }

    public void post(ICallback<T> callback) {
        inBackground(this::post, callback);
    }

    /** Sends the item's name (the only field the app sets). */
    public T patch(Item item) {
        // The SDK's patch serializes the whole item and sends every field that is set, rather than
        // only the name.
        JsonObject json = new JsonObject();
        json.addProperty("name", item.name);
        return send("PATCH", json.toString());
    }

    static String withOptions(String url, List<Option> options) {
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Option option : options) builder.addQueryParameter(option.getName(), option.getValue());
        return builder.build().toString();
    }

    private static <R> void inBackground(Callable<R> request, ICallback<R> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                R result = request.call();
                main.post(() -> callback.success(result));
            } catch (Exception e) {
                ClientException error = e instanceof ClientException ? (ClientException) e
                        : new ClientException(e.getMessage(), e, OneDriveErrorCodes.GeneralException);
                main.post(() -> callback.failure(error));
            }
        }).start();
    }

    private T send(String method, String json) {
        Request request = new Request.Builder().url(url)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json)).build();
        try {
            Response response = client.http.newCall(request).execute();
            if (response.isSuccessful() && type == InputStream.class) return type.cast(response.body().byteStream());
            try (Response r = response) {
                return parse(r, type, client);
            }
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, OneDriveErrorCodes.ServiceNotAvailable);
        }
    }

    /** The JSON answer as T; an error answer as a ClientException with its code and message. */
    static <R> R parse(Response response, Class<R> type, OneDriveClient client) throws IOException {
        String text = response.body().string();
        JsonObject json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = json.has("error") ? json.getAsJsonObject("error").get("message").getAsString() : response.message();
            throw new ClientException(message, null, code == 404 ? OneDriveErrorCodes.ItemNotFound
                    : code == 409 ? OneDriveErrorCodes.NameAlreadyExists
                    : code == 401 ? OneDriveErrorCodes.AuthenticationFailure
                    : code == 403 ? OneDriveErrorCodes.AccessDenied : OneDriveErrorCodes.GeneralException);
        }
        // Only the fields these classes hold are read: a drive's id; an item's id, name and
        // modification time; an upload address; and a link's web URL. The SDK instead deserializes
        // the full JSON answer into its model classes.
        Object result;
        if (type == Drive.class) {
            Drive drive = new Drive();
            drive.id = json.get("id").getAsString();
            result = drive;
        } else if (type == Item.class) {
            Item item = new Item();
            item.id = json.get("id").getAsString();
            item.name = json.get("name").getAsString();
            item.lastModifiedDateTime = Calendar.getInstance();
            item.lastModifiedDateTime.setTimeInMillis(Instant.parse(json.get("lastModifiedDateTime").getAsString()).toEpochMilli());
            result = item;
        } else if (type == UploadSession.class) {
            result = new UploadSession(client, json.get("uploadUrl").getAsString());
        } else {
            Permission permission = new Permission();
            permission.link = new SharingLink();
            permission.link.webUrl = json.getAsJsonObject("link").get("webUrl").getAsString();
            result = permission;
        }
        return type.cast(result);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
