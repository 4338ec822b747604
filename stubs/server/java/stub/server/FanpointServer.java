/*
 * Stand-in for the Fanpoint open API (http://test.openapi.example:7070 and http://openapi.example), part of the
 * stand-in servers (see StubServers). Its state is data.json's "fanpoint": the products it knows (product key ->
 * access key) and the fan-point accounts, kept by email, each with the vote tickets it can exchange.
 *
 * POST /openapi/login, /openapi/logout, /openapi/userinfo take the envelope {"json": Base64(AES/CBC/PKCS5 of the
 * call's JSON with the product's access key and the protocol's IV), "signature": md5(that JSON), "productKey", ...}
 * and answer plain JSON {"code", "message", ...}: 0 done, 10200 no account for the email. GET
 * /openapiview/sign/check creates the account from its query once hashValue = md5(productKey+email+phone+accessKey)
 * checks out.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FanpointServer implements StubServers.Handler {
    private static final String IV = "7569810687919149";

    private final StubServers servers;

    FanpointServer(StubServers servers) {
        this.servers = servers;
    }

    /** The fan-point account kept for this email, or null. */
    public static JsonObject account(JsonObject data, String email) {
        for (JsonElement e : data.getAsJsonObject("fanpoint").getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Takes the vote ticket with this number off the email's account; null when it holds none. */
    public static JsonObject takeTicket(JsonObject data, String email, long num) {
        JsonObject account = email == null ? null : account(data, email);
        if (account != null) {
            JsonArray tickets = account.getAsJsonArray("voteInfos");
            for (int i = 0; i < tickets.size(); i++) {
                if (tickets.get(i).getAsJsonObject().get("num").getAsLong() == num) {
                    return tickets.remove(i).getAsJsonObject();
                }
            }
        }
        return null;
    }

    @Override
    public void answer(Exchange ex) throws IOException {
        route(ex, servers.voteApi.data);
    }

    private void route(Exchange ex, JsonObject data) throws IOException {
        String path = ex.record.path;
        JsonObject products = data.getAsJsonObject("fanpoint").getAsJsonObject("products");
        String productKey = ex.param("productKey");
        JsonElement accessKey = productKey == null ? null : products.get(productKey);
        if ("GET".equals(ex.record.method) && "/openapiview/sign/check".equals(path)) {
            String email = ex.param("email");
            String phone = ex.param("phone");
            if (accessKey == null || email == null || phone == null
                    || !md5(productKey + email + phone + accessKey.getAsString()).equals(ex.param("hashValue"))) {
                page(ex, 403, "<p>This sign-up link is not valid.</p>");
                return;
            }
            if (account(data, email) == null) {
                JsonObject account = new JsonObject();
                account.addProperty("email", email);
                account.addProperty("phone", phone);
                account.addProperty("countryCode", ex.param("countryCode"));
                account.add("voteInfos", new JsonArray());
                data.getAsJsonObject("fanpoint").getAsJsonArray("accounts").add(account);
            }
            page(ex, 200, "<p>Your Fan Point account is ready.</p>"
                    + "<button onclick=\"Fanpoint.showMypoint('0', '0')\">OK</button>"
                    + "<button onclick=\"Fanpoint.closeWebview()\">Close</button>");
            return;
        }
        if (!"POST".equals(ex.record.method) || !path.startsWith("/openapi/")) {
            ex.error(404, 404, "not found");
            return;
        }
        if (accessKey == null) {
            reply(ex, 10100, "Unknown product key.");
            return;
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(accessKey.getAsString().getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(ex.param("json"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply(ex, 10101, "The request could not be read.");
            return;
        }
        if (!md5(plain).equals(ex.param("signature"))) {
            reply(ex, 10102, "The request's signature does not match.");
            return;
        }
        JsonElement email = JsonParser.parseString(plain).getAsJsonObject().get("email");
        JsonObject account = email == null ? null : account(data, email.getAsString());
        if (account == null) {
            reply(ex, 10200, "There is no Fan Point account for this email.");
            return;
        }
        JsonObject body = answer(0, "OK");
        if ("/openapi/login".equals(path)) {
            account.addProperty("requestKey", UUID.randomUUID().toString().replace("-", ""));
            body.add("requestKey", account.get("requestKey"));
        } else if ("/openapi/logout".equals(path)) {
            account.remove("requestKey");
        } else if ("/openapi/userinfo".equals(path)) {
            if (account.has("requestKey")) {
                body.add("requestKey", account.get("requestKey"));
            }
            body.add("voteInfos", account.get("voteInfos").deepCopy());
        } else {
            ex.error(404, 404, "not found");
            return;
        }
        ex.json(200, body);
    }

    private static JsonObject answer(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return body;
    }

    private static void reply(Exchange ex, int code, String message) throws IOException {
        ex.json(200, answer(code, message));
    }

    private static void page(Exchange ex, int status, String body) throws IOException {
        ex.send(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
