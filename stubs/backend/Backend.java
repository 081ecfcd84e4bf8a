// Stand-in for the app's backend (a server that can't be had here). It serves the files under
// stubs/backend/www (languages, beacon settings, each language's shows, the pages, a photo and a
// PDF) and takes the web API's POSTs of users and zone visits. Its port and web API key are the
// app's own settings, read from src/main/res/values/strings.xml. Run from the project's root.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final File WWW = new File("stubs/backend/www");
    private static final File SETTINGS = new File("src/main/res/values/strings.xml");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH");
    private static final Map<String, String> CONTENT_TYPES = Map.of("json", "application/json",
            "html", "text/html; charset=utf-8", "js", "text/javascript", "png", "image/png", "pdf", "application/pdf");

    private final HttpServer mServer;
    private final String mKey;
    private final Map<String, List<Map<String, String>>> mReceived = new HashMap<>();

    private Backend(int port, String key) throws IOException {
        mKey = key;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Starts the server on the port of the app's url_root.
     */
    public static Backend start() throws IOException {
        String settings = Files.readString(SETTINGS.toPath());
        return new Backend(Integer.parseInt(setting(settings, "url_root", "http://localhost:(\\d+)/")),
                setting(settings, "WEB_API_key_token", "(.*)"));
    }

    private static String setting(String settings, String name, String valuePattern) {
        Matcher matcher = Pattern.compile("<string name=\"" + name + "\">" + valuePattern + "</string>").matcher(settings);
        if (!matcher.find()) {
            throw new IllegalStateException("No setting " + name + " in " + SETTINGS);
        }
        return matcher.group(1);
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The form fields of each accepted POST to that path, oldest first.
     */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(mReceived.getOrDefault(path, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                handlePost(exchange);
            } else {
                serveFile(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(WWW, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(WWW.getCanonicalPath() + File.separator) || !file.isFile()) {
            answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        answer(exchange, 200, CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
                Files.readAllBytes(file.toPath()));
    }

    /**
     * A POST needs the auth token of this hour (or the last, when the hour has just turned) and a
     * userID; its form fields are kept, and the answer echoes them.
     */
    private void handlePost(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("global-udl-auth");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        if (token == null || !(token.equals(authToken(now)) || token.equals(authToken(now.minusHours(1))))) {
            answerJson(exchange, 401, Map.of("error", "wrong or missing global-udl-auth token"));
            return;
        }
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String userId = fields.get("userID");
        if (userId == null || userId.isEmpty()) {
            answerJson(exchange, 400, Map.of("error", "userID is required"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            mReceived.computeIfAbsent(path, k -> new ArrayList<>()).add(fields);
        }
        answerJson(exchange, 200, Map.of("status", "ok", "path", path, "received", fields));
    }

    private String authToken(ZonedDateTime hour) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((mKey + "POST\n" + hour.format(HOUR)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answerJson(HttpExchange exchange, int status, Object body) throws IOException {
        answer(exchange, status, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in serving " + WWW + " on " + setting(Files.readString(SETTINGS.toPath()), "url_root", "(.*)"));
    }
}
