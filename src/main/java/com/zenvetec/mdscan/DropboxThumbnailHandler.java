package com.zenvetec.mdscan;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

public class DropboxThumbnailHandler extends RequestHandler {

    private final DbxClientV2 client;

    public DropboxThumbnailHandler(DbxClientV2 client) {
        this.client = client;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Both the scheme and the host must be "dropbox"; any other URI is left to Picasso's other
        // handlers.
        return "dropbox".equals(data.uri.getScheme()) && "dropbox".equals(
                data.uri.getHost());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            DbxDownloader<FileMetadata> downloader = client
                    .files()
                    .getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start();
            // The thumbnail's input stream is wrapped as an Okio source, which Picasso reads and
            // decodes.
            return new Result(Okio.source(downloader.getInputStream()), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException ex) {
            // Dropbox errors are wrapped because load may only throw IOException, which Picasso
            // treats as a failed load.
            throw new IOException(ex);
        }
    }
}
