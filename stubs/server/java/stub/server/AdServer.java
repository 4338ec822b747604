/*
 * Stand-in for the offer-wall ad server that com.valtalio.mkp calls (not the real service), part of the stand-in
 * servers (see StubServers): mission.php (a mission's reward), landing.php (an ad's landing page) and install.php
 * (an advertised app installed). Each participation is taken once: a user gets a mission once, a device an ad's
 * landing once and an app's install once; the taken ones live with the vote API's data, so a reset clears them.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

final class AdServer implements StubServers.Handler {
    /** The names the ad SDK's URLs give this server. */
    static final String[] HOSTS = {"ad.offerwall.example", "ad.example", "ads.example", "ad.sdk-provider.example"};

    private final StubServers servers;

    AdServer(StubServers servers) {
        this.servers = servers;
    }

    @Override
    public void answer(Exchange ex) throws IOException {
        route(ex, ex.record.path);
    }

    private void route(Exchange ex, String path) throws IOException {
        JsonObject body = new JsonObject();
        if (path.endsWith("/service/mission.php")) {
            boolean first = take("mission:" + ex.param("uid") + ":" + ex.param("mid"));
            body.addProperty("ResultCode", first ? 10 : 200);
            if (first) {
                body.addProperty("ResultPoint", Integer.parseInt(ex.param("point")));
            }
        } else if (path.endsWith("/common/landing.php")) {
            boolean first = take("landing:" + ex.param("puid2") + ":" + ex.param("aid"));
            body.addProperty("ResultCode", first ? 10 : 2000);
            if (first) {
                body.addProperty("LandingURL", "http://ad.offerwall.example/app/common/go.php?aid=" + ex.param("aid") + "&mid=" + ex.param("mid"));
            }
        } else if (path.endsWith("/common/install.php")) {
            body.addProperty("ResultCode", take("install:" + ex.param("andId") + ":" + ex.param("pkg")) ? 10 : 200);
        } else {
            ex.error(404, 404, "not found");
            return;
        }
        ex.json(200, body);
    }

    /** Takes a participation; false when it was taken before. */
    private boolean take(String key) {
        JsonObject data = servers.voteApi.data;
        if (!data.has("adParticipations")) {
            data.add("adParticipations", new JsonArray());
        }
        JsonArray taken = data.getAsJsonArray("adParticipations");
        if (taken.contains(new JsonPrimitive(key))) {
            return false;
        }
        taken.add(key);
        return true;
    }
}
