// Replacement for the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com), which can't be
// reached here: a small HTTPS server on loopback that keeps the Dropbox in a local folder. Only the
// endpoints that the app's calls through the served dropbox-core-sdk reach: upload, download,
// create_folder, list_folder, move_v2, delete_v2, and the shared links (create, list; a link is
// answered with the file). Its certificate is a self-signed key made by keytool when the server starts; trust() gives
// the SSL context that trusts it. Requests need a bearer token, as Dropbox's do.
// SettingsPrefs.getDropboxUrl (the "dropbox_url" preference) points the app's client here.
package cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DropboxServer {
    private static final char[] PASSWORD = "dropbox".toCharArray();
    private final File root;
    private final HttpsServer server;
    private final SSLContext trust;
    private final Gson gson = new Gson();
    /** Shared link by lower-case path. */
    private final Map<String, String> links = new ConcurrentHashMap<>();

    /** Starts the server on a free loopback port; the Dropbox is the given folder. */
    public DropboxServer(File root) throws Exception {
        this.root = root;
        root.mkdirs();
        File keys = new File(root.getParentFile(), root.getName() + ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", store.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server = YandexDiskServer.start(https, this::handle, (exchange, e) ->
                send(exchange, 500, "application/json", gson.toJson(Map.of("error_summary", String.valueOf(e))).getBytes(StandardCharsets.UTF_8)));
    }

    /** The address to give the app's client. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An SSL context that trusts this server's certificate. */
    public SSLContext trust() {
        return trust;
    }

    public void stop() {
        server.stop(0);
    }

    /** The file at a Dropbox path (relative to its root). */
    public File file(String path) {
        return new File(root, path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/s/")) { // a shared link: the file
            for (Map.Entry<String, String> link : links.entrySet())
                if (link.getValue().endsWith(exchange.getRequestURI().getRawPath())) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(find(link.getKey()).toPath()));
                    return;
                }
            send(exchange, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted here; Dropbox rejects tokens it did not issue
        // with 401 invalid_access_token.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            error(exchange, 401, "invalid_access_token");
            return;
        }
        String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<?, ?> arg = gson.fromJson(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8), Map.class);
        if (arg == null) arg = Map.of();
        String at = arg.get("path") instanceof String ? (String) arg.get("path") : "";
        File file = find(at);
        switch (path) {
            case "/2/files/upload": {
                file.getParentFile().mkdirs();
                // Only "overwrite" replaces an existing file here, and autorename is ignored;
                // Dropbox's "update" mode overwrites when the given rev matches, and autorename
                // picks a free name instead of failing with a conflict.
                if (file.exists() && !"overwrite".equals(tag(arg.get("mode")))) {
                    error(exchange, 409, "path/conflict/file/");
                    return;
                }
                Files.write(file.toPath(), body);
                json(exchange, metadata(file));
                return;
            }
            case "/2/files/download": {
                if (!file.isFile()) {
                    error(exchange, 409, "path/not_found/");
                    return;
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", gson.toJson(metadata(file)));
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
            case "/2/files/create_folder": {
                if (file.exists()) {
                    error(exchange, 409, "path/conflict/folder/");
                    return;
                }
                file.mkdirs();
                json(exchange, metadata(file));
                return;
            }
            case "/2/files/list_folder": {
                // A path that names a file also gives path/not_found here, where Dropbox answers
                // path/not_folder.
                if (!file.isDirectory()) {
                    error(exchange, 409, "path/not_found/");
                    return;
                }
                List<Object> entries = new ArrayList<>();
                for (File child : file.listFiles()) entries.add(metadata(child));
                // Every child comes back in one page with a fixed cursor and has_more false, so
                // list_folder/continue is never needed; Dropbox pages large folders and gives a
                // real cursor. Folders are not listed recursively even when the request asks for
                // it.
                json(exchange, Map.of("entries", entries, "cursor", "c", "has_more", false));
                return;
            }
            case "/2/files/move_v2":
            case "/2/files/delete_v2": {
                if (!file.exists()) {
                    // Delete gets the same from_lookup summary as move here; Dropbox reports a
                    // missing path on delete_v2 as path_lookup/not_found/.
                    error(exchange, 409, "from_lookup/not_found/");
                    return;
                }
                Map<String, Object> before = metadata(file);
                if (path.endsWith("delete_v2")) {
                    delete(file);
                    json(exchange, Map.of("metadata", before));
                    return;
                }
                File to = find((String) arg.get("to_path"));
                to.getParentFile().mkdirs();
                // An existing destination is silently replaced here; Dropbox answers move_v2 with
                // a to/conflict error unless autorename is set.
                Files.move(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                links.remove(at.toLowerCase(Locale.ROOT));
                json(exchange, Map.of("metadata", metadata(to)));
                return;
            }
            case "/2/sharing/create_shared_link_with_settings": {
                if (!file.isFile()) {
                    error(exchange, 409, "path/not_found/");
                    return;
                }
                String lower = lower(file);
                if (links.containsKey(lower)) {
                    error(exchange, 409, "shared_link_already_exists/");
                    return;
                }
                links.put(lower, url() + "/s/" + Integer.toHexString(lower.hashCode()) + "/"
                        + YandexDiskServer.encode(file.getName()));
                json(exchange, link(file));
                return;
            }
            case "/2/sharing/list_shared_links": {
                List<Object> found = new ArrayList<>();
                for (String lower : links.keySet())
                    if (at.isEmpty() || lower.equals(at.toLowerCase(Locale.ROOT))) found.add(link(find(lower)));
                json(exchange, Map.of("links", found, "has_more", false));
                return;
            }
            default:
                send(exchange, 404, "text/plain", ("Unknown endpoint " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file at a Dropbox path, matched case-insensitively, as Dropbox does. */
    private File find(String path) {
        File at = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File match = new File(at, name);
            File[] children = at.listFiles();
            if (children != null)
                for (File child : children)
                    if (child.getName().equalsIgnoreCase(name)) match = child;
            at = match;
        }
        return at;
    }

    private String display(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String lower(File file) {
        return display(file).toLowerCase(Locale.ROOT);
    }

    private Map<String, Object> metadata(File file) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(".tag", file.isDirectory() ? "folder" : "file");
        m.put("name", file.getName());
        // The id and rev are derived from the lower-case path and the modification time, so a
        // moved file gets a new id and two saves within the same millisecond keep the same rev,
        // unlike Dropbox, whose ids survive moves.
        m.put("id", "id:" + Integer.toHexString(lower(file).hashCode()));
        m.put("path_lower", lower(file));
        m.put("path_display", display(file));
        if (file.isFile()) {
            String time = date(file.lastModified());
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", String.format("%016x", file.lastModified()));
            m.put("size", file.length());
        }
        return m;
    }

    private Map<String, Object> link(File file) {
        Map<String, Object> m = metadata(file);
        m.put("url", links.get(lower(file)));
        Map<String, Object> permissions = new LinkedHashMap<>();
        for (String can : new String[]{"can_revoke", "can_set_expiry", "can_remove_expiry", "allow_download", "can_allow_download", "can_disallow_download", "allow_comments"})
            permissions.put(can, true);
        permissions.put("team_restricts_comments", false);
        permissions.put("visibility_policies", List.of());
        m.put("link_permissions", permissions);
        return m;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static String tag(Object union) {
        return union instanceof Map ? (String) ((Map<?, ?>) union).get(".tag") : (String) union;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) delete(child);
        f.delete();
    }

    private void error(HttpExchange exchange, int code, String summary) throws IOException {
        send(exchange, code, "application/json", gson.toJson(Map.of("error_summary", summary, "error", union(summary))).getBytes(StandardCharsets.UTF_8));
    }

    /** The error union that a summary such as "path/not_found/" names. */
    private static Map<String, Object> union(String summary) {
        int slash = summary.indexOf('/');
        Map<String, Object> union = new LinkedHashMap<>();
        union.put(".tag", summary.substring(0, slash));
        if (slash + 1 < summary.length()) union.put(summary.substring(0, slash), union(summary.substring(slash + 1)));
        return union;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
