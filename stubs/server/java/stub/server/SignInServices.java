/*
 * Stand-in for the sign-in services' HTTP endpoints that the app and its served sign-in SDKs call (not the
 * real services), part of the stand-in servers (see StubServers):
 * - Facebook's Graph API (graph.facebook.com): me, answering the asked fields of the token's account;
 * - Twitter (api.twitter.com): OAuth 1.0a request_token and access_token, and account/verify_credentials.json
 *   (with the e-mail address when asked). Signatures are not checked; the consumer key must be a registered
 *   app's. The sign-in page itself is the host's part: signInOnTwitter gives where it redirects to;
 * - Naver (openapi.naver.com): v1/nid/me, the profile of the Bearer token's account.
 * The accounts and apps are the "signIn" entry of data.json (the vote API's data, so a reset renews them);
 * tokens that Twitter issues are kept there too.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInServices implements StubServers.Handler {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final StubServers servers;

    SignInServices(StubServers servers) {
        this.servers = servers;
    }

    private JsonObject data() {
        return servers.voteApi.data.getAsJsonObject("signIn");
    }

    /** The account of this service whose field has the value, or null. */
    private JsonObject account(String service, String field, String value) {
        for (JsonElement e : data().getAsJsonArray(service)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && value != null && value.equals(v.getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Host side, what Twitter's sign-in page does when the account signs in there for a request token: a
     * verifier for it, and the redirect to the app's callback URL that carries both.
     */
    public String signInOnTwitter(String requestToken, String screenName) {
        synchronized (servers.voteApi) {
            JsonObject token = tokens("twitterRequestTokens").getAsJsonObject(requestToken);
            JsonObject account = account("twitter", "screen_name", screenName);
            if (token == null || account == null) {
                throw new IllegalArgumentException("no such request token or account");
            }
            String verifier = newToken();
            token.addProperty("verifier", verifier);
            token.add("account", account.get("id"));
            return token.get("callback").getAsString() + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
        }
    }

    @Override
    public void answer(Exchange ex) throws IOException {
        switch (ex.record.host) {
            case "graph.facebook.com":
                graph(ex);
                break;
            case "api.twitter.com":
                twitter(ex);
                break;
            default:
                naver(ex);
                break;
        }
    }

    private void graph(Exchange ex) throws IOException {
        if (!ex.record.path.matches("(/v\\d+\\.\\d+)?/me")) {
            graphError(ex, 400, 100, "GraphMethodException", "Unsupported request.");
            return;
        }
        JsonObject account = account("facebook", "AccessToken", ex.param("access_token"));
        if (account == null) {
            graphError(ex, 400, 190, "OAuthException", "Invalid OAuth access token.");
            return;
        }
        String fields = ex.param("fields") == null ? "id,name" : ex.param("fields");
        JsonObject me = new JsonObject();
        // Unknown or unset fields are left out of the answer without an error, while the real
        // Graph API rejects a request for a field the User node does not have with error code 100.
        for (String field : fields.split(",")) {
            if (account.has(field) && !"AccessToken".equals(field)) {
                me.add(field, account.get(field));
            }
        }
        ex.json(200, me);
    }

    private static void graphError(Exchange ex, int status, int code, String type, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        ex.json(status, body);
    }

    private void twitter(Exchange ex) throws IOException {
        Map<String, String> oauth = oauthParams(ex);
        String path = ex.record.path;
        if ("/oauth/request_token".equals(path)) {
            JsonObject app = null;
            for (JsonElement e : data().getAsJsonArray("twitterApps")) {
                if (e.getAsJsonObject().get("ConsumerKey").getAsString().equals(oauth.get("oauth_consumer_key"))) {
                    app = e.getAsJsonObject();
                }
            }
            if (app == null) {
                twitterError(ex, 32, "Could not authenticate you.");
                return;
            }
            JsonObject token = new JsonObject();
            token.addProperty("secret", newToken());
            // When the request gives no oauth_callback, the app's registered Callback is used;
            // Twitter's own request_token endpoint requires oauth_callback under OAuth 1.0a.
            token.addProperty("callback", oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : app.get("Callback").getAsString());
            String key = newToken();
            tokens("twitterRequestTokens").add(key, token);
            form(ex, "oauth_token=" + key + "&oauth_token_secret=" + token.get("secret").getAsString() + "&oauth_callback_confirmed=true");
        } else if ("/oauth/access_token".equals(path)) {
            String key = oauth.get("oauth_token");
            JsonObject token = key == null ? null : tokens("twitterRequestTokens").getAsJsonObject(key);
            String verifier = ex.param("oauth_verifier") != null ? ex.param("oauth_verifier") : oauth.get("oauth_verifier");
            if (token == null || !token.has("verifier") || !token.get("verifier").getAsString().equals(verifier)) {
                twitterError(ex, 89, "Invalid request token or verifier.");
                return;
            }
            tokens("twitterRequestTokens").remove(key);
            JsonObject account = account("twitter", "id", token.get("account").getAsString());
            JsonObject access = new JsonObject();
            access.addProperty("secret", newToken());
            access.add("account", account.get("id"));
            String accessKey = account.get("id").getAsString() + "-" + newToken();
            tokens("twitterAccessTokens").add(accessKey, access);
            form(ex, "oauth_token=" + accessKey + "&oauth_token_secret=" + access.get("secret").getAsString()
                    + "&user_id=" + account.get("id").getAsString() + "&screen_name=" + account.get("screen_name").getAsString());
        } else if ("/1.1/account/verify_credentials.json".equals(path)) {
            // A request without any oauth_token gets the same code 89 as an unknown token, whereas
            // Twitter answers a missing authentication with code 215, "Bad Authentication data".
            JsonObject access = oauth.get("oauth_token") == null ? null : tokens("twitterAccessTokens").getAsJsonObject(oauth.get("oauth_token"));
            if (access == null) {
                twitterError(ex, 89, "Invalid or expired token.");
                return;
            }
            JsonObject user = account("twitter", "id", access.get("account").getAsString()).deepCopy();
            user.addProperty("id_str", user.get("id").getAsString());
            if (!"true".equals(ex.param("include_email"))) {
                user.remove("email");
            }
            ex.json(200, user);
        } else {
            twitterError(ex, 34, "Sorry, that page does not exist.");
        }
    }

    /** Twitter's issued tokens of a kind (twitterRequestTokens, twitterAccessTokens), by token. */
    private JsonObject tokens(String kind) {
        if (!data().has(kind)) {
            data().add(kind, new JsonObject());
        }
        return data().getAsJsonObject(kind);
    }

    /** The oauth_* values of the request's "Authorization: OAuth ..." header. */
    private static Map<String, String> oauthParams(Exchange ex) {
        Map<String, String> params = new HashMap<>();
        String header = ex.record.header("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                try {
                    params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
                } catch (IOException e) {
                    params.put(m.group(1), m.group(2));
                }
            }
        }
        return params;
    }

    /**
     * Every error here goes out with HTTP status 401, whereas Twitter sends code 34 ("Sorry, that
     * page does not exist") with status 404.
     */
    private static void twitterError(Exchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        ex.json(401, body);
    }

    private static void form(Exchange ex, String body) throws IOException {
        ex.send(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private void naver(Exchange ex) throws IOException {
        String header = ex.record.header("Authorization");
        JsonObject account = header == null || !header.startsWith("Bearer ") || !"/v1/nid/me".equals(ex.record.path)
                ? null : account("naver", "AccessToken", header.substring("Bearer ".length()));
        JsonObject body = new JsonObject();
        if (account == null) {
            body.addProperty("resultcode", "024");
            body.addProperty("message", "Authentication failed");
            ex.json(401, body);
            return;
        }
        JsonObject profile = account.deepCopy();
        profile.remove("AccessToken");
        body.addProperty("resultcode", "00");
        body.addProperty("message", "success");
        body.add("response", profile);
        ex.json(200, body);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
