// Stand-in for sardine-android's OkHttpSardine (not on Maven Central): a WebDAV client on the served
// OkHttp 3 - list (PROPFIND, depth 1), createDirectory (MKCOL), put (PUT of a file), move (MOVE),
// delete (DELETE), with basic credentials sent up front (preemptive) or on the server's challenge.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpSardine {
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getetag/><d:getlastmodified/></d:prop></d:propfind>";
    private OkHttpClient client;

    public OkHttpSardine() {
        this(new OkHttpClient());
    }

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    /** Answers the server's authentication challenge with these credentials. */
    public void setCredentials(String username, String password) {
        setCredentials(username, password, false);
    }

    public void setCredentials(String username, String password, boolean isPreemptive) {
        final String credential = Credentials.basic(username == null ? "" : username, password == null ? "" : password);
        OkHttpClient.Builder builder = client.newBuilder();
        if (isPreemptive) {
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credential).build()));
        } else {
            builder.authenticator((route, response) -> credential.equals(response.request().header("Authorization"))
                    ? null : response.request().newBuilder().header("Authorization", credential).build());
        }
        client = builder.build();
    }

    public List<DavResource> list(String url) throws IOException {
        // Only the resource type, ETag and last-modified date are requested. sardine-android's
        // list(url) sends an allprop PROPFIND, so its resources also carry size, content type and
        // other properties.
        Request request = new Request.Builder().url(url).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), PROPFIND_BODY)).build();
        String body = execute(request);
        try {
            return parseMultistatus(url, body);
        } catch (XmlPullParserException e) {
            throw new IOException("Bad PROPFIND response from " + url, e);
        }
    }

    public void createDirectory(String url) throws IOException {
        execute(new Request.Builder().url(url).method("MKCOL", null).build());
    }

    public void put(String url, File localFile, String contentType) throws IOException {
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        execute(new Request.Builder().url(url).put(RequestBody.create(type, localFile)).build());
    }

    public void move(String sourceUrl, String destinationUrl) throws IOException {
        execute(new Request.Builder().url(sourceUrl).method("MOVE", null)
                .header("Destination", destinationUrl).header("Overwrite", "T").build());
    }

    public void delete(String url) throws IOException {
        execute(new Request.Builder().url(url).delete().build());
    }

    private String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response (" + response.code() + " " + response.message() + ")");
            }
            return response.body() != null ? response.body().string() : "";
        }
    }

    private static List<DavResource> parseMultistatus(String baseUrl, String xml) throws XmlPullParserException, IOException {
        List<DavResource> result = new ArrayList<>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        String href = null, etag = null, modified = null, text = null;
        boolean collection = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                text = null;
                if ("response".equals(parser.getName())) {
                    href = etag = modified = null;
                    collection = false;
                } else if ("collection".equals(parser.getName())) {
                    collection = true;
                }
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("href".equals(name)) href = text == null ? null : text.trim();
                else if ("getetag".equals(name)) etag = text;
                else if ("getlastmodified".equals(name)) modified = text;
                else if ("response".equals(name) && href != null) {
                    HttpUrl resolved = HttpUrl.parse(baseUrl) != null ? HttpUrl.parse(baseUrl).resolve(href) : null;
                    result.add(new DavResource(resolved != null ? resolved.toString() : href, etag, parseDate(modified), collection));
                }
                text = null;
            }
        }
        return result;
    }

    private static Date parseDate(String value) {
        if (value == null) return null;
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
