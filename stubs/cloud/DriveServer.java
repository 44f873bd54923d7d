// Replacement for the Google Drive v3 REST service (www.googleapis.com/drive/v3), which can't be
// reached here: a small HTTP server on loopback that keeps the files' contents in a local folder
// (one file per id) and their metadata in memory. Only the endpoints that the app's calls through
// the served google-api-services-drive reach: files list (the query terms the app writes), create
// (a folder, or a file by resumable upload), get (metadata, or the content with alt=media, also on
// the /download/ path the client uses for it), update, delete, and permissions create. A file that
// anyone may read answers its web view link, an address that names the file and gives its content.
// API requests need a bearer token, as the service's do.
// SettingsPrefs.getDriveUrl (the "drive_url" preference) points the app's Drive.Builder here.
package cloud;

import static cloud.YandexDiskServer.encode;
import static cloud.YandexDiskServer.query;
import static cloud.YandexDiskServer.send;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TERM = Pattern.compile(
            "\\G\\s*(?:(\\w+)\\s*=\\s*('(?:[^'\\\\]|\\\\.)*'|\\w+)|('(?:[^'\\\\]|\\\\.)*')\\s+in\\s+parents)\\s*(?:and\\b|$)");

    private final File root;
    private final HttpServer server;
    private final Gson gson = new Gson();
    /** Metadata by file id: name, mimeType, parents, shared. */
    private final Map<String, Map<String, Object>> files = new ConcurrentHashMap<>();
    /** Metadata of resumable uploads not yet sent, by upload id. */
    private final Map<String, Map<?, ?>> uploads = new ConcurrentHashMap<>();

    /** Starts the server on a free loopback port; the contents go to the given folder. */
    public DriveServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = YandexDiskServer.startLoopback(this::handle, (exchange, e) -> send(exchange, 500, error(500, String.valueOf(e))));
    }

    /** The root URL to hand to Drive.Builder.setRootUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The stored content of a file by its folder names and name from the root ("a/b.pdf"), or null. */
    public File file(String path) {
        String parent = "root";
        for (String name : path.split("/")) {
            String found = null;
            for (Map.Entry<String, Map<String, Object>> f : files.entrySet())
                if (name.equals(f.getValue().get("name")) && ((List<?>) f.getValue().get("parents")).contains(parent))
                    found = f.getKey();
            if (found == null) return null;
            parent = found;
        }
        return new File(root, parent);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/file/d/")) { // a web view link: the content of a file anyone may read
            String id = path.split("/")[3];
            Map<String, Object> f = files.get(id);
            if (f != null && Boolean.TRUE.equals(f.get("shared"))) content(ex, id);
            else send(ex, 404, error(404, "File not found"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            send(ex, 401, error(401, "Request had invalid authentication credentials."));
            return;
        }
        if (path.startsWith("/download/drive/v3/files/")) path = path.substring("/download".length()); // the client's media path
        if (path.equals("/upload/drive/v3/files")) {
            upload(ex, method, query);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, query.getOrDefault("q", ""));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            Map<String, Object> f = create(body(ex));
            send(ex, 200, view(f));
        } else if (path.matches("/drive/v3/files/[^/]+/permissions") && method.equals("POST")) {
            Map<String, Object> f = files.get(path.split("/")[4]);
            Map<?, ?> permission = body(ex);
            if (f == null) {
                send(ex, 404, error(404, "File not found"));
            } else {
                if ("anyone".equals(permission.get("type"))) f.put("shared", true);
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("kind", "drive#permission");
                p.put("id", "anyoneWithLink");
                p.put("type", permission.get("type"));
                p.put("role", permission.get("role"));
                send(ex, 200, p);
            }
        } else if (path.matches("/drive/v3/files/[^/]+")) {
            file(ex, method, path.split("/")[4], query);
        } else {
            send(ex, 404, error(404, "No such endpoint"));
        }
    }

    /** Resumable upload: POST takes the metadata and answers the session address, PUT takes the content. */
    private void upload(HttpExchange ex, String method, Map<String, String> query) throws IOException {
        if (method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            String session = UUID.randomUUID().toString();
            uploads.put(session, body(ex));
            ex.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("PUT") && uploads.containsKey(query.getOrDefault("upload_id", ""))) {
            Map<String, Object> f = create(uploads.remove(query.get("upload_id")));
            YandexDiskServer.receive(in(ex), new File(root, (String) f.get("id")));
            send(ex, 200, view(f));
        } else {
            send(ex, 400, error(400, "Unsupported upload"));
        }
    }

    private Map<String, Object> create(Map<?, ?> metadata) {
        Map<String, Object> f = new ConcurrentHashMap<>();
        String id = UUID.randomUUID().toString().replace("-", "");
        f.put("id", id);
        f.put("name", metadata.get("name") != null ? metadata.get("name") : "Untitled");
        f.put("mimeType", metadata.get("mimeType") != null ? metadata.get("mimeType") : "application/octet-stream");
        f.put("parents", metadata.get("parents") != null ? new ArrayList<>((List<?>) metadata.get("parents")) : Collections.singletonList("root"));
        f.put("shared", false);
        files.put(id, f);
        return f;
    }

    private void file(HttpExchange ex, String method, String id, Map<String, String> query) throws IOException {
        Map<String, Object> f = files.get(id);
        if (f == null) {
            send(ex, 404, error(404, "File not found: " + id));
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            content(ex, id);
        } else if (method.equals("GET")) {
            send(ex, 200, view(f));
        } else if (method.equals("PATCH")) {
            Map<?, ?> changes = body(ex);
            for (String key : new String[]{"name", "mimeType"})
                if (changes.get(key) != null) f.put(key, changes.get(key));
            send(ex, 200, view(f));
        } else if (method.equals("DELETE")) {
            delete(id);
            ex.sendResponseHeaders(204, -1);
        } else {
            send(ex, 405, error(405, method));
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    private void delete(String id) {
        files.remove(id);
        new File(root, id).delete();
        for (Map.Entry<String, Map<String, Object>> f : files.entrySet())
            if (((List<?>) f.getValue().get("parents")).contains(id)) delete(f.getKey());
    }

    private void list(HttpExchange ex, String q) throws IOException {
        List<String[]> terms = new ArrayList<>();
        Matcher m = TERM.matcher(q);
        int end = 0;
        while (end < q.length() && m.find() && m.start() == end) {
            terms.add(m.group(1) != null ? new String[]{m.group(1), unquote(m.group(2))} : new String[]{"parents", unquote(m.group(3))});
            end = m.end();
        }
        if (end < q.trim().length() && !q.trim().isEmpty()) {
            send(ex, 400, error(400, "Invalid Value: " + q));
            return;
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> f : files.values()) {
            boolean match = true;
            for (String[] t : terms) {
                if (t[0].equals("parents")) match &= ((List<?>) f.get("parents")).contains(t[1]);
                else if (t[0].equals("trashed")) match &= t[1].equals("false");
                else match &= t[1].equals(f.get(t[0]));
            }
            if (match) found.add(view(f));
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("kind", "drive#fileList");
        list.put("incompleteSearch", false);
        list.put("files", found);
        send(ex, 200, list);
    }

    private Map<String, Object> view(Map<String, Object> f) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("kind", "drive#file");
        v.put("id", f.get("id"));
        v.put("name", f.get("name"));
        v.put("mimeType", f.get("mimeType"));
        v.put("parents", f.get("parents"));
        if (!FOLDER.equals(f.get("mimeType"))) {
            String link = url() + "file/d/" + f.get("id") + "/" + encode((String) f.get("name"));
            v.put("webViewLink", link);
            v.put("webContentLink", link);
        }
        return v;
    }

    private void content(HttpExchange ex, String id) throws IOException {
        YandexDiskServer.sendFile(ex, new File(root, id), (String) files.get(id).get("mimeType"));
    }

    private Map<?, ?> body(HttpExchange ex) throws IOException {
        Map<?, ?> body = gson.fromJson(new InputStreamReader(in(ex), StandardCharsets.UTF_8), Map.class);
        return body != null ? body : new HashMap<>();
    }

    /** The request body, unpacked when the client sent it gzipped (the Google client does). */
    private static InputStream in(HttpExchange ex) throws IOException {
        return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    private static String unquote(String s) {
        return s.startsWith("'") ? s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1") : s;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        return Collections.singletonMap("error", e);
    }
}
