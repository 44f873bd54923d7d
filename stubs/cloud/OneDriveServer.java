// Replacement for the OneDrive REST service (api.onedrive.com/v1.0), which can't be reached here: a
// small HTTP server on loopback that keeps the drive in a local folder. Only the endpoints that the
// app's calls through the OneDrive SDK stand-in reach: the drive, an item by id or by path, its
// rename (PATCH of the name), its content, an upload session and the chunks sent to it, and a
// sharing link (a download address that names the file). Item ids are handed out as items are
// seen and follow a rename. Requests to the API need a bearer token, as the service's do; the
// upload and shared addresses need none. SettingsPrefs.getOneDriveUrl (the "onedrive_url"
// preference) points the SDK stand-in here.
package cloud;

import static cloud.YandexDiskServer.decode;
import static cloud.YandexDiskServer.send;
import static cloud.YandexDiskServer.sendFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneDriveServer {
    private static final Pattern ITEM = Pattern.compile("/drive/(?:root(?::/(.+?):)?|items/([^/]+))(/[a-zA-Z.]+)?");
    private final File root;
    private final HttpServer server;
    /** Item paths by id, and the paths of the open upload sessions by session id. */
    private final Map<String, String> items = new ConcurrentHashMap<>(Map.of("root", ""));
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** Starts the server on a free loopback port; the drive is the given folder. */
    public OneDriveServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = YandexDiskServer.startLoopback(this::handle, (exchange, e) -> send(exchange, 500, error("generalException", String.valueOf(e))));
    }

    /** The service root to hand to the SDK. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored file of a drive path. */
    public File file(String path) {
        return new File(root, path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        if (raw.startsWith("/upload/") && method.equals("PUT")) {
            upload(ex, raw.substring(8));
            return;
        }
        if (raw.startsWith("/shared/") && method.equals("GET")) {
            content(ex, new File(root, decode(raw.substring(8))));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.toLowerCase().startsWith("bearer ") || auth.length() <= 7) {
            send(ex, 401, error("unauthenticated", "Unauthorized"));
            return;
        }
        if (raw.equals("/drive") && method.equals("GET")) {
            send(ex, 200, Map.of("id", "local", "driveType", "personal"));
            return;
        }
        Matcher m = ITEM.matcher(raw);
        if (!m.matches()) {
            send(ex, 404, error("invalidRequest", "No such endpoint"));
            return;
        }
        String path = m.group(2) != null ? items.get(decode(m.group(2))) : m.group(1) != null ? clean(decode(m.group(1))) : "";
        String action = m.group(3) == null ? "" : m.group(3);
        File file = path == null ? null : new File(root, path);
        if (action.equals("/upload.createSession") && method.equals("POST")) {
            String session = Long.toHexString(System.nanoTime());
            sessions.put(session, path);
            send(ex, 200, Map.of("uploadUrl", url() + "/upload/" + session, "nextExpectedRanges", List.of("0-")));
        } else if (file == null || !file.exists()) {
            send(ex, 404, error("itemNotFound", "Item does not exist"));
        } else if (action.equals("/content") && method.equals("GET")) {
            content(ex, file);
        } else if (action.equals("/action.createLink") && method.equals("POST")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String type = body.get("type").getAsString();
            send(ex, 200, Map.of("id", type + "-" + id(path), "roles", List.of(type.equals("edit") ? "write" : "read"),
                    "link", Map.of("type", type, "webUrl", url() + "/shared/" + encode(path))));
        } else if (action.isEmpty() && method.equals("GET")) {
            send(ex, 200, item(path));
        } else if (action.isEmpty() && method.equals("PATCH")) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String parent = new File(path).getParent();
            String target = place(parent == null ? "" : parent + "/", body.get("name").getAsString(), query(ex));
            if (target == null) {
                send(ex, 409, error("nameAlreadyExists", "An item with this name already exists"));
                return;
            }
            if (!target.equals(path)) Files.move(file.toPath(), new File(root, target).toPath());
            items.put(id(path), target);
            send(ex, 200, item(target));
        } else {
            send(ex, 405, error("invalidRequest", method + " " + action));
        }
    }

    /** A chunk of an upload session (Content-Range: bytes first-last/total); the last one places the file. */
    private void upload(HttpExchange ex, String session) throws IOException {
        String path = sessions.get(session);
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (path == null || !range.matches()) {
            send(ex, 404, error("itemNotFound", "No such upload session"));
            return;
        }
        File part = new File(root, ".upload-" + session);
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.seek(Long.parseLong(range.group(1)));
            out.write(ex.getRequestBody().readAllBytes());
        }
        long next = Long.parseLong(range.group(2)) + 1;
        if (next < Long.parseLong(range.group(3))) {
            send(ex, 202, Map.of("nextExpectedRanges", List.of(next + "-")));
            return;
        }
        sessions.remove(session);
        int slash = path.lastIndexOf('/');
        String target = place(path.substring(0, slash + 1), path.substring(slash + 1), query(ex));
        if (target == null) {
            part.delete();
            send(ex, 409, error("nameAlreadyExists", "An item with this name already exists"));
            return;
        }
        File file = new File(root, target);
        file.getParentFile().mkdirs();
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        send(ex, 201, item(target));
    }

    /**
     * The path a new item named name takes in folder (a path ending in '/', or empty) under the
     * request's @name.conflictBehavior: replace (the default) takes the name, rename the first free
     * "name n.ext", fail none (null) when the name is taken.
     */
    private String place(String folder, String name, Map<String, String> query) {
        String behavior = query.getOrDefault("@name.conflictBehavior", "replace");
        if (behavior.equals("replace") || !new File(root, folder + name).exists()) return folder + name;
        if (behavior.equals("fail")) return null;
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String free = name;
        for (int n = 1; new File(root, folder + free).exists(); n++) free = name.substring(0, dot) + " " + n + name.substring(dot);
        return folder + free;
    }

    private void content(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, error("itemNotFound", "Item does not exist"));
            return;
        }
        sendFile(ex, file, "application/octet-stream");
    }

    private String id(String path) {
        for (Map.Entry<String, String> e : items.entrySet()) if (e.getValue().equals(path)) return e.getKey();
        String id = Long.toHexString(System.nanoTime());
        items.put(id, path);
        return id;
    }

    private Map<String, Object> item(String path) {
        File file = new File(root, path);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id(path));
        r.put("name", path.isEmpty() ? "root" : file.getName());
        r.put("lastModifiedDateTime", Instant.ofEpochMilli(file.lastModified()).toString());
        if (file.isDirectory()) r.put("folder", Map.of("childCount", file.list().length));
        else {
            r.put("size", file.length());
            r.put("file", Map.of());
        }
        return r;
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static String clean(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static Map<String, String> query(HttpExchange ex) {
        return YandexDiskServer.query(ex.getRequestURI().getRawQuery());
    }

    private static String encode(String path) {
        return YandexDiskServer.encode(path).replace("%2F", "/");
    }
}
