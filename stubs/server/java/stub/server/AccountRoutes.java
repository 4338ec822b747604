/*
 * Part of the vote API stand-in (see VoteApi): the account endpoints. Accounts by e-mail with a password,
 * 4-digit e-mail codes and SMS codes sent to the outbox, phone verification, password change and reset,
 * the point history, the terms, the allowed mail domains, the country calling codes and withdrawal.
 * Pending codes live in the data (keys "mailCodes", "smsCodes"), so a reset drops them.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;

final class AccountRoutes implements VoteApi.Routes {
    /** Digits of an SMS code: the app's auth_code_length. E-mail codes have 4 (StringUtil.isValidAuthNum). */
    static final int SMS_CODE_LENGTH = 4;

    private final VoteApi api;
    private final SecureRandom random = new SecureRandom();

    AccountRoutes(VoteApi api) {
        this.api = api;
    }

    @Override
    public boolean route(Exchange ex, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "GET user/terms":
                ex.json(200, api.data.get("terms"));
                return true;
            case "GET init/mail":
                ex.json(200, api.data.get("mailDomains"));
                return true;
            case "GET sms/countrycode":
                ex.json(200, api.data.get("countryCodes"));
                return true;
            case "POST user/normal/mail":
                login(ex);
                return true;
            case "POST user/normal":
                signUp(ex);
                return true;
            case "POST mail/auth/send":
                sendMailCode(ex);
                return true;
            case "POST mail/auth/confirm":
                confirmMailCode(ex);
                return true;
            case "POST mail/forgot/send":
                resetPassword(ex);
                return true;
            default:
                break;
        }
        if (!path.startsWith("user/history/") && !path.matches("sms/auth/(send|confirm)|user/change/password|user/delete")) {
            return false;
        }
        JsonObject user = api.signedIn(ex);
        if (user == null) {
            return true;
        }
        if ("GET".equals(method) && path.startsWith("user/history/")) {
            JsonObject history = user.getAsJsonObject("History");
            JsonArray entries = history == null ? null : history.getAsJsonArray(path.substring("user/history/".length()));
            if (entries == null || entries.size() == 0) {
                ex.send(204, null, new byte[0]);
            } else {
                // Every row carries the fields the app reads; "null" where an entry has none.
                JsonArray rows = new JsonArray();
                for (JsonElement e : entries) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    if (!row.has("ProductName")) {
                        row.add("ProductName", com.google.gson.JsonNull.INSTANCE);
                    }
                    if (!row.has("CandidateInfo")) {
                        row.addProperty("CandidateInfo", "{\"Name\":null}");
                    }
                    rows.add(row);
                }
                ex.json(200, rows);
            }
        } else if ("POST".equals(method) && "sms/auth/send".equals(path)) {
            sendSmsCode(ex, user);
        } else if ("POST".equals(method) && "sms/auth/confirm".equals(path)) {
            confirmSmsCode(ex, user);
        } else if ("PUT".equals(method) && "user/change/password".equals(path)) {
            if (!text(ex, "oldPassword").equals(string(user, "Password"))) {
                ex.error(400, 400, "The current password is wrong.");
                return true;
            }
            user.addProperty("Password", text(ex, "newPassword"));
            ex.json(200, message("Your password was changed."));
        } else if ("DELETE".equals(method) && "user/delete".equals(path)) {
            api.users().remove(user);
            ex.json(200, message("Your account was deleted."));
        } else {
            return false;
        }
        return true;
    }

    private void login(Exchange ex) throws IOException {
        JsonObject user = api.user(text(ex, "Mail"));
        if (user == null || !user.has("Password") || !text(ex, "Password").equals(string(user, "Password"))) {
            ex.error(400, 400, "The e-mail address or the password is wrong.");
            return;
        }
        signIn(api, ex, user);
    }

    /**
     * Signs the user in: a new token, and the device's messaging token (RegID) kept for push messages. Also for
     * the other logins.
     */
    static void signIn(VoteApi api, Exchange ex, JsonObject user) throws IOException {
        user.addProperty("RegID", text(ex, "RegID"));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", api.issueToken(user));
        ex.json(200, answer);
    }

    private void signUp(Exchange ex) throws IOException {
        String mail = text(ex, "Mail");
        JsonObject code = codes("mailCodes").getAsJsonObject(mail.toLowerCase());
        if (code == null || !code.get("Confirmed").getAsBoolean() || !string(code, "Code").equals(text(ex, "AuthNumber"))) {
            ex.error(400, 400, "Please confirm your e-mail address first.");
            return;
        }
        if (api.user(mail) != null) {
            ex.error(409, 409, "This e-mail address is already registered.");
            return;
        }
        JsonObject user = newAccount(api, mail, "email");
        user.addProperty("Password", text(ex, "Password"));
        codes("mailCodes").remove(mail.toLowerCase());
        signIn(api, ex, user);
    }

    /** A new account with the next user code, no phone verified, no points and the day's votes of each award; also for the other logins. */
    static JsonObject newAccount(VoteApi api, String mail, String externalType) {
        int last = 10000;
        for (JsonElement e : api.users()) {
            last = Math.max(last, Integer.parseInt(string(e.getAsJsonObject(), "UserCode")));
        }
        JsonObject user = new JsonObject();
        user.addProperty("UserCode", Integer.toString(last + 1));
        user.addProperty("Mail", mail);
        user.addProperty("ExternalType", externalType);
        user.addProperty("PhoneNumber", "");
        user.addProperty("PhoneNumberCountry", "");
        user.addProperty("CountryCodeString", "");
        user.addProperty("IsPhoneAuth", "N");
        user.addProperty("Point", "0");
        for (JsonElement e : api.config().getAsJsonArray("AwardType")) {
            user.addProperty("RemainVoteCount" + string(e.getAsJsonObject(), "Type").toUpperCase(), string(api.data, "dailyVoteCount"));
        }
        api.users().add(user);
        return user;
    }

    private void sendMailCode(Exchange ex) throws IOException {
        String mail = text(ex, "Mail");
        boolean allowed = false;
        for (JsonElement e : api.data.getAsJsonArray("mailDomains")) {
            allowed |= mail.toLowerCase().endsWith("@" + string(e.getAsJsonObject(), "Mail").toLowerCase());
        }
        if (!allowed) {
            ex.error(400, 400, "Mail from this domain cannot be used.");
            return;
        }
        JsonObject code = new JsonObject();
        code.addProperty("Code", newCode(4));
        code.addProperty("Confirmed", false);
        codes("mailCodes").add(mail.toLowerCase(), code);
        api.servers.outbox.add(new String[] {mail, "Your e-mail verification code is (" + string(code, "Code") + ")."});
        ex.json(200, message("We sent a verification code to " + mail + "."));
    }

    private void confirmMailCode(Exchange ex) throws IOException {
        JsonObject code = codes("mailCodes").getAsJsonObject(text(ex, "Mail").toLowerCase());
        if (code == null || !string(code, "Code").equals(text(ex, "AuthNumber"))) {
            ex.error(400, 400, "The verification code is wrong.");
            return;
        }
        code.addProperty("Confirmed", true);
        ex.json(200, message("Your e-mail address is confirmed."));
    }

    /** Forgotten password: a new one, mailed to the account's address. */
    private void resetPassword(Exchange ex) throws IOException {
        JsonObject user = api.user(text(ex, "Mail"));
        if (user == null || !user.has("Password")) {
            ex.error(404, 404, "No account uses this e-mail address.");
            return;
        }
        user.addProperty("Password", newCode(6));
        api.servers.outbox.add(new String[] {string(user, "Mail"), "Your new password is (" + string(user, "Password") + ")."});
        ex.json(200, message("We sent a new password to " + string(user, "Mail") + "."));
    }

    private void sendSmsCode(Exchange ex, JsonObject user) throws IOException {
        JsonObject country = null;
        for (JsonElement e : api.data.getAsJsonArray("countryCodes")) {
            if (string(e.getAsJsonObject(), "CountryCodeID").equals(text(ex, "CountryCodeID"))) {
                country = e.getAsJsonObject();
            }
        }
        String number = text(ex, "PhoneNumber");
        String prefix = country == null ? "" : string(country, "Code").replace("+", "");
        if (country == null || !number.matches("\\d+") || !number.startsWith(prefix) || number.length() <= prefix.length()) {
            ex.error(400, 400, "The phone number is wrong.");
            return;
        }
        JsonObject code = new JsonObject();
        code.addProperty("Code", newCode(SMS_CODE_LENGTH));
        code.addProperty("PhoneNumber", number);
        code.addProperty("Country", prefix);
        code.addProperty("CodeString", string(country, "CodeString"));
        codes("smsCodes").add(string(user, "UserCode"), code);
        api.servers.outbox.add(new String[] {number, "[Awards] Your verification code is (" + string(code, "Code") + ")."});
        ex.json(200, message("We sent a verification code to +" + number + "."));
    }

    private void confirmSmsCode(Exchange ex, JsonObject user) throws IOException {
        JsonObject code = codes("smsCodes").getAsJsonObject(string(user, "UserCode"));
        if (code == null || !string(code, "PhoneNumber").equals(text(ex, "PhoneNumber"))
                || !string(code, "Code").equals(text(ex, "AuthNumber"))) {
            ex.error(400, 400, "The verification code is wrong.");
            return;
        }
        codes("smsCodes").remove(string(user, "UserCode"));
        user.addProperty("PhoneNumber", string(code, "PhoneNumber").substring(string(code, "Country").length()));
        user.addProperty("PhoneNumberCountry", string(code, "Country"));
        user.addProperty("CountryCodeString", string(code, "CodeString"));
        user.addProperty("IsPhoneAuth", "Y");
        ex.json(200, message("Your phone number is verified."));
    }

    private JsonObject codes(String key) {
        if (!api.data.has(key)) {
            api.data.add(key, new JsonObject());
        }
        return api.data.getAsJsonObject(key);
    }

    private String newCode(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    static String text(Exchange ex, String name) {
        String value = ex.param(name);
        return value == null ? "" : value;
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
