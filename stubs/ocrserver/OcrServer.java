/*
 * Stand-in for the OCR language-pack server (StoreConfig.ocrServerUrl, not to be had): serves the
 * traineddata files of a folder as the app asks for them, over HTTP on this machine.
 *   /4/index.txt                      the language codes of <folder>/*.traineddata, one a line
 *   /4/<code>.traineddata.zip         a zip holding <code>.traineddata
 *   /script/index.txt, /script/<name>.traineddata.zip   the same for <folder>/script/
 * Run: java ocrserver.OcrServer <folder> <port>; point the app's "ocr_server_url" setting at
 * http://127.0.0.1:<port>/.
 */
package ocrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class OcrServer {
    private static final String SUFFIX = ".traineddata";
    private final File folder;
    private final HttpServer server;

    /** Starts serving the folder on the loopback address; port 0 takes a free one. */
    public OcrServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The URL to set as the app's OCR server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File dir = path.startsWith("/4/") ? folder : path.startsWith("/script/") ? new File(folder, "script") : null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        if (dir != null && name.equals("index.txt")) {
            StringBuilder index = new StringBuilder();
            String[] files = dir.list();
            if (files != null)
                for (String f : files)
                    if (f.endsWith(SUFFIX)) index.append(f, 0, f.length() - SUFFIX.length()).append('\n');
            body = index.toString().getBytes(StandardCharsets.UTF_8);
        } else if (dir != null && name.endsWith(SUFFIX + ".zip")) {
            File data = new File(dir, name.substring(0, name.length() - 4));
            if (data.isFile()) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry(data.getName()));
                    Files.copy(data.toPath(), out);
                    out.closeEntry();
                }
                body = zip.toByteArray();
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        OcrServer server = new OcrServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("OCR packs of " + args[0] + " at " + server.url());
    }
}
