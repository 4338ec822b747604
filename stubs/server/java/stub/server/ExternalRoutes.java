/*
 * Part of the vote API stand-in (see VoteApi): login with a social account (Facebook, Google, Twitter,
 * Naver). An account is one user per external id and type (the app's login_info values); user/external/info
 * tells whether it exists (IsMember), and user/external/{type} signs it in, making it on the first login
 * (the app asks for that only after the user agreed to the terms).
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

final class ExternalRoutes implements VoteApi.Routes {
    /** The external types the server knows, as the path of user/external/{type} names them. */
    static final List<String> TYPES = Arrays.asList("naver", "google", "facebook", "twitter");

    private final VoteApi api;

    ExternalRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        if (!"POST".equals(method) || !path.startsWith("user/external/")) {
            return false;
        }
        String id = AccountRoutes.text(ex, "ExternalID");
        String type = AccountRoutes.text(ex, "ExternalType");
        if (id.isEmpty() || !TYPES.contains(type)) {
            ex.error(400, 400, "Unknown external account.");
            return true;
        }
        JsonObject user = user(type, id);
        if ("user/external/info".equals(path)) {
            JsonObject answer = new JsonObject();
            answer.addProperty("IsMember", user == null ? "N" : "Y");
            ex.json(200, answer);
            return true;
        }
        if (!path.equals("user/external/" + type)) {
            ex.error(400, 400, "The login type does not match the account.");
            return true;
        }
        if (user == null) {
            if (AccountRoutes.text(ex, "Mail").isEmpty()) {
                ex.error(400, 400, "An e-mail address is needed.");
                return true;
            }
            user = AccountRoutes.newAccount(api, AccountRoutes.text(ex, "Mail"), type);
            user.addProperty("ExternalID", id);
        }
        AccountRoutes.signIn(api, ex, user);
        return true;
    }

    private JsonObject user(String type, String id) {
        for (JsonElement e : api.users()) {
            JsonObject user = e.getAsJsonObject();
            if (type.equals(AccountRoutes.string(user, "ExternalType")) && id.equals(AccountRoutes.string(user, "ExternalID"))) {
                return user;
            }
        }
        return null;
    }
}
