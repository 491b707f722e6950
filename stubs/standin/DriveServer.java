/*
 * Stand-in for Google Drive's REST API v2 (www.googleapis.com), which cannot be had here: a plain HTTP
 * server on this machine (127.0.0.1) started by the start command and by the tests. The app's Drive
 * setting (app.backup3.DriveUrls.KEY_DRIVE_BASE_URL) points the Drive backup here. It keeps the files
 * that it is given in memory: multipart upload (POST) and update (PUT), the file's metadata with its
 * downloadUrl, the download, delete, and the list of the app-data children by title. Each request must
 * carry a bearer token that has not been revoked (401 otherwise), as when the user withdraws the app's
 * access.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class DriveServer {
    private static final String FILES = "/drive/v2/files/";
    private static final String UPLOAD = "/upload/drive/v2/files";
    private static final String DOWNLOAD = "/download/";

    /** A stored file. */
    private static class DriveFile {
        String id;
        String title;
        String mimeType;
        String parent;
        byte[] content;
        long modified;
    }

    private final HttpServer server;
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Set<String> tokensSeen = new HashSet<>();
    private final Set<String> tokensRevoked = new HashSet<>();
    private boolean accessRevoked;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address that the app's Drive setting takes, e.g. http://127.0.0.1:PORT. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Refuses (401) the tokens given so far; tokens fetched later are accepted. */
    public synchronized void revokeTokens() {
        tokensRevoked.addAll(tokensSeen);
    }

    /** Refuses (401) every token, given or yet to come, as when the user withdraws the app's access. */
    public synchronized void revokeAccess() {
        accessRevoked = true;
    }

    /** The titles of the stored files, oldest first. */
    public synchronized List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (DriveFile file : files.values()) {
            titles.add(file.title);
        }
        return titles;
    }

    /** The content (UTF-8) of the newest file with this title; null when there is none. */
    public synchronized String content(String title) {
        String content = null;
        for (DriveFile file : files.values()) {
            if (file.title.equals(title)) {
                content = new String(file.content, StandardCharsets.UTF_8);
            }
        }
        return content;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            tokensSeen.add(auth);
        }
        try {
            if (auth == null || !auth.startsWith("Bearer ")) {
                answer(exchange, 401, error(401, "Login Required"));
            } else if (accessRevoked || tokensRevoked.contains(auth)) {
                answer(exchange, 401, error(401, "Invalid Credentials"));
            } else if ("GET".equals(method) && path.equals(FILES + "appdata/children")) {
                answer(exchange, 200, children(exchange.getRequestURI().getRawQuery()));
            } else if ("POST".equals(method) && path.equals(UPLOAD)) {
                DriveFile file = new DriveFile();
                file.id = UUID.randomUUID().toString().replace("-", "");
                file.mimeType = "application/octet-stream";
                store(file, exchange, body);
                files.put(file.id, file);
                answer(exchange, 200, resource(file));
            } else if ("PUT".equals(method) && path.startsWith(UPLOAD + "/") && files.containsKey(id(path, UPLOAD + "/"))) {
                DriveFile file = files.get(id(path, UPLOAD + "/"));
                store(file, exchange, body);
                answer(exchange, 200, resource(file));
            } else if ("GET".equals(method) && path.startsWith(FILES) && files.containsKey(id(path, FILES))) {
                answer(exchange, 200, resource(files.get(id(path, FILES))));
            } else if ("GET".equals(method) && path.startsWith(DOWNLOAD) && files.containsKey(id(path, DOWNLOAD))) {
                DriveFile file = files.get(id(path, DOWNLOAD));
                answer(exchange, 200, file.mimeType, file.content);
            } else if ("DELETE".equals(method) && path.startsWith(FILES) && files.remove(id(path, FILES)) != null) {
                answer(exchange, 204, null, new byte[0]);
            } else {
                answer(exchange, 404, error(404, "File not found: " + path));
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    /** The app-data files whose title matches the query's title='...' (all when there is none). */
    private byte[] children(String rawQuery) throws JSONException {
        String title = null;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String decoded = URLDecoder.decode(pair, StandardCharsets.UTF_8);
                if (decoded.startsWith("q=title='") && decoded.endsWith("'")) {
                    title = decoded.substring("q=title='".length(), decoded.length() - 1);
                }
            }
        }
        JSONArray items = new JSONArray();
        for (DriveFile file : files.values()) {
            if ("appdata".equals(file.parent) && (title == null || title.equals(file.title))) {
                items.put(new JSONObject().put("id", file.id));
            }
        }
        return new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Takes a multipart body: the first part is the metadata JSON (title, mimeType, parents; each
     * optional), the second the content.
     */
    private static void store(DriveFile file, HttpExchange exchange, byte[] body) throws JSONException {
        List<byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (parts.size() < 2) {
            throw new IllegalArgumentException("Expected a metadata part and a content part");
        }
        JSONObject metadata = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
        file.title = metadata.optString("title", file.title);
        file.mimeType = metadata.optString("mimeType", file.mimeType);
        JSONArray parents = metadata.optJSONArray("parents");
        if (parents != null && parents.length() > 0) {
            file.parent = parents.getJSONObject(0).getString("id");
        }
        file.content = parts.get(1);
        file.modified = System.currentTimeMillis();
    }

    /** The bodies of the parts of a multipart message. */
    private static List<byte[]> parts(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || !contentType.startsWith("multipart/")) {
            throw new IllegalArgumentException("Not a multipart body: " + contentType);
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the bytes of each part come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        String[] sections = text.split("--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 1; i < sections.length; i++) {
            String section = sections[i];
            int start = section.indexOf("\r\n\r\n");
            if (section.startsWith("--") || start < 0) {
                break;
            }
            int end = section.endsWith("\r\n") ? section.length() - 2 : section.length();
            parts.add(section.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String id(String path, String prefix) {
        return path.substring(prefix.length());
    }

    /** The file resource: id, title, mimeType, fileSize, modifiedDate and downloadUrl. */
    private byte[] resource(DriveFile file) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        json.put("kind", "drive#file");
        json.put("id", file.id);
        json.put("title", file.title);
        json.put("mimeType", file.mimeType);
        json.put("fileSize", String.valueOf(file.content.length));
        json.put("modifiedDate", format.format(new Date(file.modified)));
        json.put("downloadUrl", baseUrl() + DOWNLOAD + file.id);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] json) throws IOException {
        answer(exchange, status, "application/json; charset=UTF-8", json);
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] bytes)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
