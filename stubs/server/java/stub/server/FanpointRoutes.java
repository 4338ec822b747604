/*
 * Part of the vote API stand-in (see VoteApi): the exchange of fan points for vote tickets. charge/fanpoint/vote
 * takes the ticket "num" off the Fanpoint account of "mail" (see FanpointServer) and credits its points to the
 * signed-in user, once.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.io.IOException;

final class FanpointRoutes implements VoteApi.Routes {
    private final VoteApi api;

    FanpointRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        if (!"POST".equals(method) || !"charge/fanpoint/vote".equals(path)) {
            return false;
        }
        JsonObject user = api.signedIn(ex);
        if (user == null) {
            return true;
        }
        long num;
        try {
            num = Long.parseLong(ex.param("num"));
        } catch (RuntimeException e) {
            ex.error(400, 400, "No vote ticket was chosen.");
            return true;
        }
        JsonObject ticket = FanpointServer.takeTicket(api.data, ex.param("mail"), num);
        if (ticket == null) {
            ex.error(400, 400, "This vote ticket is not on your Fan Point account.");
            return true;
        }
        long point = ticket.get("point").getAsLong();
        user.addProperty("Point", Long.toString(Long.parseLong(user.get("Point").getAsString()) + point));
        JsonObject entry = new JsonObject();
        entry.addProperty("ProductName", ticket.get("name").getAsString());
        entry.addProperty("Point", point);
        api.addHistory(user, "charge", entry);
        JsonObject body = new JsonObject();
        body.addProperty("Point", user.get("Point").getAsString());
        ex.json(200, body);
        return true;
    }
}
