// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid, a WebDAV client on OkHttp that
// is not on Maven Central): one entry of a folder listing (PROPFIND response).
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

public class DavResource {
    private final String href;
    private final String etag;
    private final Date modified;
    private final boolean directory;

    public DavResource(String href, String etag, Date modified, boolean directory) {
        this.href = href;
        this.etag = etag;
        this.modified = modified;
        this.directory = directory;
    }

    public String getHref() {
        return href;
    }

    /** The last segment of the path, decoded; a folder's name has no trailing '/'. */
    public String getName() {
        HttpUrl url = HttpUrl.parse(href);
        if (url == null) return href;
        List<String> segments = url.pathSegments();
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (!segments.get(i).isEmpty()) return segments.get(i);
        }
        return "";
    }

    public String getEtag() {
        return etag;
    }

    public Date getModified() {
        return modified;
    }

    public boolean isDirectory() {
        return directory;
    }
}
