/*
 * Part of the vote API stand-in (see VoteApi): the candidate lists and voting. The candidates of each award are
 * the data's "candidates" key, each counting its votes per season ("Votes"); "seasons" names the seasons each
 * award runs. A vote takes one of the user's remaining votes for the award, else one point.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VoteRoutes implements VoteApi.Routes {
    private static final Pattern CANDIDATES = Pattern.compile("candidate/sort/([^/]+)/award/([^/]+)/season/([^/]+)");

    private final VoteApi api;

    VoteRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        Matcher m = CANDIDATES.matcher(path);
        if ("GET".equals(method) && m.matches()) {
            candidates(ex, m.group(1), m.group(2), m.group(3));
        } else if ("POST".equals(method) && "vote".equals(path)) {
            vote(ex);
        } else {
            return false;
        }
        return true;
    }

    /** The award's candidates in the season, ranked by votes ("rank") or by name ("name"); 204 when there are none. */
    private void candidates(Exchange ex, String sort, String award, String season) throws IOException {
        if (!runs(award, season)) {
            ex.error(404, 404, "No such award or season.");
            return;
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : api.data.getAsJsonObject("candidates").getAsJsonArray(award)) {
            list.add(e.getAsJsonObject());
        }
        if (list.isEmpty()) {
            ex.send(204, null, new byte[0]);
            return;
        }
        if ("name".equals(sort)) {
            list.sort(Comparator.comparing(c -> c.getAsJsonObject("CandidateInfo").get("Name").getAsString()));
        } else if ("rank".equals(sort)) {
            list.sort(Comparator.comparingInt((JsonObject c) -> -votes(c, season)).thenComparingInt(c -> c.get("Sort").getAsInt()));
        } else {
            ex.error(400, 400, "Unknown sort: " + sort);
            return;
        }
        int total = 0;
        for (JsonObject c : list) {
            total += votes(c, season);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject c : list) {
            JsonObject row = new JsonObject();
            for (Map.Entry<String, JsonElement> f : c.entrySet()) {
                if (!"Votes".equals(f.getKey())) {
                    row.add(f.getKey(), f.getValue());
                }
            }
            row.addProperty("CandidateInfo", c.get("CandidateInfo").toString());
            row.addProperty("VotePercent", String.format(Locale.US, "%.1f", total == 0 ? 0.0 : votes(c, season) * 100.0 / total));
            rows.add(row);
        }
        JsonObject body = new JsonObject();
        body.addProperty("data", rows.toString());
        body.addProperty("today", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        ex.json(200, body);
    }

    /** One vote of the signed-in user for a candidate in a season of its award. */
    private void vote(Exchange ex) throws IOException {
        JsonObject user = api.signedIn(ex);
        if (user == null) {
            return;
        }
        String award = String.valueOf(ex.param("AwardType"));
        String season = String.valueOf(ex.param("SeasonType"));
        JsonObject candidate = null;
        if (runs(award, season)) {
            for (JsonElement e : api.data.getAsJsonObject("candidates").getAsJsonArray(award)) {
                if (e.getAsJsonObject().get("CandidateID").getAsString().equals(ex.param("CandidateID"))) {
                    candidate = e.getAsJsonObject();
                }
            }
        }
        if (candidate == null) {
            ex.error(404, 404, "No such candidate in this award and season.");
            return;
        }
        String remainKey = "RemainVoteCount" + award.toUpperCase();
        int remain = user.has(remainKey) ? user.get(remainKey).getAsInt() : 0;
        int point = user.get("Point").getAsInt();
        JsonObject entry = new JsonObject();
        if (remain > 0) {
            user.addProperty(remainKey, String.valueOf(remain - 1));
            entry.addProperty("ProductName", "Vote ticket");
            entry.addProperty("Point", "0");
        } else if (point > 0) {
            user.addProperty("Point", String.valueOf(point - 1));
            entry.addProperty("ProductName", "Vote");
            entry.addProperty("Point", "1");
        } else {
            ex.error(400, 400, "You have no votes or points left.");
            return;
        }
        if (!candidate.has("Votes")) {
            candidate.add("Votes", new JsonObject());
        }
        candidate.getAsJsonObject("Votes").addProperty(season, votes(candidate, season) + 1);
        entry.addProperty("CandidateInfo", candidate.get("CandidateInfo").toString());
        api.addHistory(user, "use", entry);

        JsonObject left = new JsonObject();
        for (Map.Entry<String, JsonElement> f : user.entrySet()) {
            if ("Point".equals(f.getKey()) || f.getKey().startsWith("RemainVoteCount")) {
                left.add(f.getKey(), f.getValue());
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("message", "Your vote for " + candidate.getAsJsonObject("CandidateInfo").get("Name").getAsString() + " counted.");
        body.addProperty("data", left.toString());
        ex.json(200, body);
    }

    private boolean runs(String award, String season) {
        JsonArray seasons = api.data.getAsJsonObject("seasons").getAsJsonArray(award);
        return seasons != null && seasons.contains(new JsonPrimitive(season));
    }

    private static int votes(JsonObject candidate, String season) {
        JsonObject votes = candidate.getAsJsonObject("Votes");
        return votes != null && votes.has(season) ? votes.get(season).getAsInt() : 0;
    }
}
