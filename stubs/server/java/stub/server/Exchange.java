/*
 * Part of the stand-in servers (see StubServers): one HTTP request with its parameters, and the replies
 * in the shape the app reads (a JSON body, or an error {"code": n, "message": "..."} with its status).
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Exchange {
    /** What a request carried, kept for the tests. */
    public static final class Record {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public final String body;
        /** Whether it came over https. */
        public final boolean secure;

        Record(String method, String host, String path, String body, boolean secure) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
            this.secure = secure;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public final HttpExchange http;
    public final Record record;

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        byte[] bytes = readAll(http.getRequestBody());
        String body = new String(bytes, StandardCharsets.UTF_8);
        String host = http.getRequestHeaders().getFirst("Host");
        record = new Record(http.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                http.getRequestURI().getPath(), body, http instanceof com.sun.net.httpserver.HttpsExchange);
        for (Map.Entry<String, java.util.List<String>> h : http.getRequestHeaders().entrySet()) {
            // Record keeps only the first value of a repeated header, under its lower-cased name,
            // while HttpExchange's Headers hold the whole list of values for each name.
            record.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        parseForm(http.getRequestURI().getRawQuery(), record.params);
        String type = http.getRequestHeaders().getFirst("Content-Type");
        if (!body.isEmpty()) {
            if (type != null && type.contains("json")) {
                try {
                    JsonElement json = JsonParser.parseString(body);
                    if (json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            record.params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                        }
                    }
                } catch (RuntimeException ignored) {
                    // not JSON after all: the handler reads the raw body
                }
            } else {
                parseForm(body, record.params);
            }
        }
    }

    public String param(String name) {
        return record.params.get(name);
    }

    public void json(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void error(int status, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        json(status, body);
    }

    public void send(int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                into.put(key, value);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
