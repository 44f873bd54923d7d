/*
 * Holds one static Picasso instance that downloads through OkHttp3 and adds a request handler for
 * Dropbox thumbnails using the given client.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public abstract class PicassoHolder {

    private static Picasso picasso;

    /**
     * Each call builds a new instance that replaces the stored one.
     */
    public static void initPicasso(Context context, DbxClientV2 client) {
        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(context))
                .addRequestHandler(new DropboxThumbnailHandler(client))
                .build();
    }
}
