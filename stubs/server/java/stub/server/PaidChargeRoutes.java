/*
 * Part of the vote API stand-in (see VoteApi): the paid charge. Whether paid charging is open
 * (charge/ischarge, from the data key "paidCharge"), and the Google Play purchases the app reports
 * (charge/inapp/android): each order id credits its product's points once, noted in the user's
 * "charge" history; the same order id again answers "orderid_exists". There is no Google Play here to
 * check the purchase token with, so a known product, an order id and a token are all it asks. The
 * credited order ids live in the data (key "paidOrders"), so a reset drops them.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class PaidChargeRoutes implements VoteApi.Routes {
    private final VoteApi api;

    PaidChargeRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        if ("GET".equals(method) && "charge/ischarge".equals(path)) {
            JsonObject answer = new JsonObject();
            answer.add("Charge", paidCharge().get("Charge"));
            ex.json(200, answer);
            return true;
        }
        if (!"POST".equals(method) || !"charge/inapp/android".equals(path)) {
            return false;
        }
        JsonObject user = api.signedIn(ex);
        if (user == null) {
            return true;
        }
        String orderId = ex.param("OrderID");
        String sku = ex.param("SKU");
        String token = ex.param("Token");
        JsonElement product = sku == null ? null : paidCharge().getAsJsonObject("Products").get(sku);
        if (product == null || orderId == null || orderId.isEmpty() || token == null || token.isEmpty()) {
            ex.error(400, 400, "Unknown purchase.");
            return true;
        }
        if (!api.data.has("paidOrders")) {
            api.data.add("paidOrders", new JsonArray());
        }
        JsonArray orders = api.data.getAsJsonArray("paidOrders");
        for (JsonElement known : orders) {
            if (orderId.equals(known.getAsString())) {
                ex.error(400, 400, "orderid_exists");
                return true;
            }
        }
        orders.add(orderId);
        int points = product.getAsJsonObject().get("Point").getAsInt();
        user.addProperty("Point", Integer.toString(user.get("Point").getAsInt() + points));
        JsonObject entry = new JsonObject();
        entry.addProperty("ProductName", product.getAsJsonObject().get("ProductName").getAsString());
        entry.addProperty("Point", points);
        api.addHistory(user, "charge", entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", points + " points were charged.");
        ex.json(200, answer);
        return true;
    }

    private JsonObject paidCharge() {
        return api.data.getAsJsonObject("paidCharge");
    }
}
