/*
 * Part of the vote API stand-in (see VoteApi): the charge area's endpoints. charge/button answers which
 * charge buttons are switched on (data.json "chargeButton"); charge/gift moves points from the signed-in
 * user to another registered user, noting both sides in their point history.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class ChargeRoutes implements VoteApi.Routes {
    private final VoteApi api;

    ChargeRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        if ("GET".equals(method) && "charge/button".equals(path)) {
            JsonObject body = new JsonObject();
            body.add("Button", api.data.getAsJsonObject("chargeButton").deepCopy());
            ex.json(200, body);
        } else if ("POST".equals(method) && "charge/gift".equals(path)) {
            gift(ex);
        } else {
            return false;
        }
        return true;
    }

    private void gift(Exchange ex) throws IOException {
        JsonObject giver = api.signedIn(ex);
        if (giver == null) {
            return;
        }
        String code = ex.param("targetUserCode");
        JsonObject target = null;
        for (JsonElement e : api.users()) {
            if (e.getAsJsonObject().get("UserCode").getAsString().equals(code)) {
                target = e.getAsJsonObject();
            }
        }
        int points;
        try {
            points = Integer.parseInt(ex.param("giftPoint"));
        } catch (RuntimeException e) {
            points = 0;
        }
        int has = giver.get("Point").getAsInt();
        if (target == null) {
            ex.error(404, 404, "There is no user with the code " + code + ".");
        } else if (points <= 0) {
            ex.error(400, 400, "Enter the points to give.");
        } else if (points > has) {
            ex.error(400, 400, "You have only " + has + " points.");
        } else {
            giver.addProperty("Point", Integer.toString(has - points));
            target.addProperty("Point", Integer.toString(target.get("Point").getAsInt() + points));
            api.addHistory(giver, "use", entry("Gift to " + code, points));
            api.addHistory(target, "charge", entry("Gift from " + giver.get("UserCode").getAsString(), points));
            JsonObject body = new JsonObject();
            body.addProperty("message", points + " points were given to " + code + ".");
            ex.json(200, body);
        }
    }

    private static JsonObject entry(String productName, int points) {
        JsonObject entry = new JsonObject();
        entry.addProperty("ProductName", productName);
        entry.addProperty("Point", Integer.toString(points));
        return entry;
    }
}
