/*
 * Stand-in for the app's own servers, which cannot be had here: a plain HTTP server on this machine
 * (127.0.0.1) started by the start command and by the tests. The app's setting for its servers' base
 * address points the places that name them (log upload, app-version file, PIN reset) here. It stores what
 * is posted to /log/*, serves the version file that it is given at /app-version.info, and checks a PIN
 * reset request at /appserv/reset-sms-password (its fields and signature, as the client computes them),
 * recording the new code for the e-mail address.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {
    private final HttpServer server;
    private final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> resetCodes = Collections.synchronizedMap(new HashMap<>());
    private volatile String versionFile;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address that the app's setting takes, e.g. http://127.0.0.1:PORT. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON that /app-version.info serves; null answers 404. */
    public void setVersionFile(String json) {
        versionFile = json;
    }

    /** Each form posted to /log/..., with its path under the key "path". */
    public List<Map<String, String>> posts() {
        return new ArrayList<>(posts);
    }

    /** The new code recorded by an accepted reset request, for this e-mail address. */
    public String resetCode(String email) {
        return resetCodes.get(email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        if (path.startsWith("/log/") && "POST".equals(exchange.getRequestMethod())) {
            form.put("path", path);
            posts.add(form);
            answer(exchange, 200, "OK");
        } else if (path.equals("/app-version.info") && versionFile != null) {
            answer(exchange, 200, versionFile);
        } else if (path.equals("/appserv/reset-sms-password")) {
            answer(exchange, 200, "{\"error\":" + reset(form) + "}");
        } else {
            answer(exchange, 404, "");
        }
    }

    /** 0 when the request is whole and signed; then the new code is recorded. */
    private int reset(Map<String, String> form) {
        for (String field : new String[] {"email", "pass", "ts", "device", "lang", "h"}) {
            if (form.get(field) == null) {
                return 1;
            }
        }
        String expected = md5("RESET_PASSWORD_SALT" + md5(form.get("email") + form.get("pass")
                + form.get("device") + form.get("lang")) + form.get("ts"));
        if (!expected.equals(form.get("h"))) {
            return 2;
        }
        resetCodes.put(form.get("email"), form.get("pass"));
        return 0;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
