// Stand-in for the dealio app's backend (the real one is not here): one HTTP exchange as the
// handlers see it (path, query, multipart form, headers) and the ways to answer it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Request {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Written in data.json where a URL points back at this server. */
    static final String BASE_PLACEHOLDER = "{BASE}";

    final HttpExchange exchange;
    final String method;
    /** The path without its trailing slash ("/api/profile/" → "/api/profile"). */
    final String path;
    final Map<String, String> query = new HashMap<>();
    final Multipart form;
    private final String baseUrl;

    Request(HttpExchange exchange, String baseUrl) throws IOException {
        this.exchange = exchange;
        this.baseUrl = baseUrl;
        this.method = exchange.getRequestMethod();
        String p = exchange.getRequestURI().getRawPath();
        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        this.path = URLDecoder.decode(p, StandardCharsets.UTF_8);

        // A repeated key keeps its last value
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        byte[] body = Multipart.readAll(exchange.getRequestBody());
        this.form = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
    }

    String baseUrl() {
        return baseUrl;
    }

    /** A query parameter, or "" when absent. */
    String q(String key) {
        String value = query.get(key);
        return value == null ? "" : value;
    }

    /** A form field, or "" when absent. */
    String f(String key) {
        String value = form.fields.get(key);
        return value == null ? "" : value;
    }

    boolean hasField(String key) {
        return form.fields.containsKey(key);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String callerAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * Requests the app signs carry an api_signature header. Only its presence is checked; it is
     * never decoded. Answers 401 and returns false when it is missing.
     */
    boolean signed() throws IOException {
        if (header("api_signature") != null)
            return true;
        error(401, "invalid_request", "The api_signature header is missing");
        return false;
    }

    void json(int status, JsonElement body) throws IOException {
        String text = GSON.toJson(body).replace(BASE_PLACEHOLDER, baseUrl);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** An error body of the shape the app reads: {"error": ..., "error_description": ...}. */
    void error(int status, String error, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        json(status, body);
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=utf-8",
                html.replace(BASE_PLACEHOLDER, baseUrl).getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
