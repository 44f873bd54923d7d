// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served on Maven Central).
// Sends a stream to an upload session's address in chunks (PUT with Content-Range), each tried up
// to the given count; the answer to the last chunk is the uploaded item.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChunkedUploadProvider<T> {
    private final UploadSession session;
    private final InputStream stream;
    private final long streamSize;
    private final Class<T> type;

    ChunkedUploadProvider(UploadSession session, InputStream stream, long streamSize, Class<T> type) {
        this.session = session;
        this.stream = stream;
        this.streamSize = streamSize;
        this.type = type;
    }

    /** configs: the chunk size, then the tries per chunk. */
    public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) {
        String url = OneDriveRequest.withOptions(session.uploadUrl, options);
        // Any chunk size is taken as given here, whereas the SDK's provider throws an
        // IllegalArgumentException for a chunk size that is not a multiple of 320 KiB or is larger
        // than 60 MiB.
        byte[] chunk = new byte[configs.length > 0 ? configs[0] : 5 * 1024 * 1024];
        int tries = configs.length > 1 ? configs[1] : 1;
        long sent = 0;
        try {
            while (sent < streamSize) {
                int length = 0;
                for (int n; length < chunk.length && (n = stream.read(chunk, length, chunk.length - length)) > 0; ) length += n;
                if (length == 0) throw new IOException("The stream ended after " + sent + " of " + streamSize + " bytes");
                Request request = new Request.Builder().url(url)
                        .header("Content-Range", "bytes " + sent + "-" + (sent + length - 1) + "/" + streamSize)
                        .put(RequestBody.create(MediaType.parse("application/octet-stream"), chunk, 0, length)).build();
                for (int attempt = 1; ; attempt++) {
                    try (Response response = session.client.http.newCall(request).execute()) {
                        if (response.code() >= 500 && attempt < tries) continue;
                        if (response.code() == 200 || response.code() == 201) {
                            callback.progress(streamSize, streamSize);
                            callback.success(OneDriveRequest.parse(response, type, session.client));
                            return;
                        }
                        if (!response.isSuccessful()) OneDriveRequest.parse(response, type, session.client); // throws
                        break;
                    } catch (IOException e) {
                        if (attempt >= tries) throw e;
                    }
                }
                sent += length;
                callback.progress(sent, streamSize);
            }
            callback.failure(new ClientException("The upload ended without an item", null, OneDriveErrorCodes.GeneralException));
        } catch (IOException e) {
            callback.failure(new ClientException(e.getMessage(), e, OneDriveErrorCodes.ServiceNotAvailable));
        } catch (ClientException e) {
            callback.failure(e);
        }
    }
}
