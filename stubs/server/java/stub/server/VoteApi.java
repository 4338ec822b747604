/*
 * Stand-in for the vote API (https://vote-api.example:50012/api/...), part of the stand-in servers (see
 * StubServers). It answers the endpoints the app calls from its state, and serves the images its data
 * names under /images/.
 */
package stub.server;

import com.google.gson.JsonObject;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class VoteApi implements StubServers.Handler {
    /** One area's endpoints: answers and returns true when the request is its own. */
    interface Routes {
        boolean route(Exchange ex, String method, String api) throws IOException;
    }

    final StubServers servers;
    /** The data, as seeded from data.json; tests may change it. */
    public JsonObject data;
    private final List<Routes> routes = new ArrayList<>();

    VoteApi(StubServers servers, JsonObject data) {
        this.servers = servers;
        this.data = data;
        routes.add(new FanpointRoutes(this));
        routes.add(new VoteRoutes(this));
        routes.add(new AccountRoutes(this));
        routes.add(new ExternalRoutes(this));
        routes.add(new ChargeRoutes(this));
        routes.add(new PaidChargeRoutes(this));
    }

    synchronized void reset(JsonObject data) {
        this.data = data;
    }

    /** The registered users; each holds its own access token and points. */
    public JsonArray users() {
        return data.getAsJsonArray("users");
    }

    /** The user with this e-mail address, or null. */
    public JsonObject user(String mail) {
        for (JsonElement e : users()) {
            if (mail.equalsIgnoreCase(e.getAsJsonObject().get("Mail").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Signs a user in: a new access token, which the app sends back as its Authorization header. */
    public String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.addProperty("AccessToken", token);
        return token;
    }

    /** The user whose token the request carries; answers 401 and returns null when there is none. */
    JsonObject signedIn(Exchange ex) throws IOException {
        String token = ex.record.header("Authorization");
        if (token != null && !token.isEmpty()) {
            for (JsonElement e : users()) {
                JsonElement t = e.getAsJsonObject().get("AccessToken");
                if (t != null && token.equals(t.getAsString())) {
                    return e.getAsJsonObject();
                }
            }
            // A token the server no longer knows (account deleted): the app logs out on -410.
            ex.error(401, -410, "Your login has expired. Please log in again.");
            return null;
        }
        ex.error(401, 401, "Please log in first.");
        return null;
    }

    /** What user/me tells the app of a user: everything but the password, token and history. */
    static JsonObject profile(JsonObject user) {
        JsonObject me = user.deepCopy();
        me.remove("Password");
        me.remove("AccessToken");
        me.remove("History");
        return me;
    }

    /**
     * Notes what the user did in their point history, which user/history/{key} answers: key "charge" for points
     * in, "use" for points out (key_history_type). The entry carries the fields the app reads (ProductName,
     * Point, CandidateInfo as a JSON string for votes); the date is added here.
     */
    public void addHistory(JsonObject user, String key, JsonObject entry) {
        if (!user.has("History")) {
            user.add("History", new JsonObject());
        }
        JsonObject history = user.getAsJsonObject("History");
        if (!history.has(key)) {
            history.add(key, new JsonArray());
        }
        entry.addProperty("CreateDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        history.getAsJsonArray(key).add(entry);
    }

    /** The init/config answer; tests may change its keys. */
    public JsonObject config() {
        return data.getAsJsonObject("config");
    }

    @Override
    public void answer(Exchange ex) throws IOException {
        route(ex, ex.record.method, ex.record.path);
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
        } else if ("GET".equals(method) && "user/me".equals(api)) {
            JsonObject user = signedIn(ex);
            if (user != null) {
                ex.json(200, profile(user));
            }
        } else {
            for (Routes r : routes) {
                if (r.route(ex, method, api)) {
                    return;
                }
            }
            ex.error(404, 404, "Unknown request: " + method + " " + path);
        }
    }
}
