/*
 * Stand-in for the vote API (https://vote-api.example:50012/api/...), part of the stand-in servers (see
 * StubServers). It answers the endpoints the app calls from its state, and serves the images its data
 * names under /images/.
 */
package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class VoteApi implements HttpHandler {
    private final StubServers servers;
    /** The data, as seeded from data.json; tests may change it. */
    public JsonObject data;

    VoteApi(StubServers servers, JsonObject data) {
        this.servers = servers;
        this.data = data;
    }

    synchronized void reset(JsonObject data) {
        this.data = data;
    }

    /** The init/config answer; tests may change its keys. */
    public JsonObject config() {
        return data.getAsJsonObject("config");
    }

    @Override
    public void handle(HttpExchange http) throws IOException {
        try {
            Exchange ex = new Exchange(http);
            servers.requests.add(ex.record);
            synchronized (this) {
                route(ex, ex.record.method, ex.record.path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            http.sendResponseHeaders(500, -1);
        } finally {
            http.close();
        }
    }

    private void route(Exchange ex, String method, String path) throws IOException {
        if (path.startsWith("/images/")) {
            File file = new File(new File(StubServers.HOME, "images"), path.substring("/images/".length()));
            if (file.isFile() && !path.contains("..")) {
                ex.send(200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                ex.error(404, 404, "not found");
            }
            return;
        }
        String api = path.startsWith("/api/") ? path.substring("/api/".length()) : path;
        if ("GET".equals(method) && "init/config".equals(api)) {
            ex.json(200, config());
        } else if ("GET".equals(method) && "candidate/winner".equals(api)) {
            ex.json(200, data.getAsJsonObject("winner"));
        } else {
            ex.error(404, 404, "Unknown request: " + method + " " + path);
        }
    }
}
