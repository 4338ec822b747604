/*
 * Checks the point gift screen. A valid gift asks first, then moves points on the server and
 * refreshes the sender's total. Bad input is refused locally without a request, and the server
 * refuses overdrafts and unknown codes. Each test starts on the screen reached from the hub's
 * donate button, with 120 points shown.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ChargeDonateTest {
    private StubServers servers;
    private JsonObject friend;
    private ChargeDonateActivity donate;

    @Before
    public void openGiftScreen() {
        servers = Host.servers();
        // A deep copy of the signed-in user becomes recipient 10002 with 5 points and no token, so
        // changes to it leave the sender's JSON untouched. It is added to the server's users, and
        // the test later reads its points from this same object.
        friend = ChargeTab.login(servers).deepCopy();
        friend.addProperty("UserCode", "10002");
        friend.addProperty("Mail", "friend@awards.example");
        friend.addProperty("Point", "5");
        friend.remove("AccessToken");
        servers.voteApi.users().add(friend);
        ChargeTab.tap(ChargeTab.open(), ChargeFreeFragment.FREE_TYPE_DONATE);
        donate = Host.nextStarted(ChargeDonateActivity.class);
        Host.waitUntil("my points", () -> "120 P".equals(ChargeTab.points(donate.getWindow().getDecorView())));
    }

    /**
     * Fills in the recipient code and the points, then taps the gift button; whether a question or
     * an alert follows depends on the checks.
     */
    private void give(String code, String points) {
        ((EditText) donate.findViewById(R.id.edtRecipientUserCode)).setText(code);
        ((EditText) donate.findViewById(R.id.edtPoint)).setText(points);
        donate.findViewById(R.id.btnDonatePoint).performClick();
    }

    @Test
    public void giftMovesPointsToTheRecipientAndRefreshesMine() {
        // The points "030" appear in the question as 30, so the leading zero is dropped before
        // asking.
        give("10002", "030");

        assertEquals(donate.getString(R.string.alert_question_donate_point, "10002", "30"), Host.dialogMessage());
        ChargeTab.confirm();
        Host.waitUntil("server message", () -> "30 points were given to 10002.".equals(ShadowToast.getTextOfLatestToast()));
        // Worked: the sender goes from 120 to 120 - 30 = 90 and the recipient from 5 to 5 + 30 =
        // 35, with one use entry and one charge entry of 30 each.
        Host.waitUntil("my points refreshed", () -> "90 P".equals(ChargeTab.points(donate.getWindow().getDecorView())));
        assertEquals("35", friend.get("Point").getAsString());
        assertEquals("10002", servers.requestsTo("/api/charge/gift").get(0).params.get("targetUserCode"));
        JsonObject given = servers.voteApi.user("fan@awards.example").getAsJsonObject("History").getAsJsonArray("use").get(0).getAsJsonObject();
        assertEquals("30", given.get("Point").getAsString());
        assertEquals("30", friend.getAsJsonObject("History").getAsJsonArray("charge").get(0).getAsJsonObject().get("Point").getAsString());
    }

    @Test
    public void wrongCodesAndPointsAreRefusedBeforeAsking() {
        // Each case is a code, an amount and the expected alert: a four-digit code, a non-digit,
        // zero and an eleven-digit amount.
        String[][] cases = {{"1002", "10", donate.getString(R.string.alert_user_code_not_length_5)},
                {"10002", "1x", donate.getString(R.string.alert_invalid_digits)},
                {"10002", "00", donate.getString(R.string.alert_invalid_digits)},
                {"10002", "12345678901", donate.getString(R.string.alert_invalid_digits)}};
        for (String[] c : cases) {
            give(c[0], c[1]);
            assertEquals(c[0] + " " + c[1], c[2], Host.dialogMessage());
            ChargeTab.confirm();
        }
        assertTrue(servers.requestsTo("/api/charge/gift").isEmpty());
    }

    @Test
    public void serverRefusesMoreThanIHaveAndUnknownRecipients() {
        // 121 is one more than the 120 shown, so the server refuses it after the question is
        // confirmed.
        give("10002", "121");
        ChargeTab.confirm();
        Host.waitUntil("refusal", () -> "You have only 120 points.".equals(Host.dialogMessage()));
        ChargeTab.confirm();
        give("10003", "1");
        ChargeTab.confirm();
        Host.waitUntil("refusal", () -> "There is no user with the code 10003.".equals(Host.dialogMessage()));
        // Neither refusal moves any points: the recipient keeps 5 and the sender 120.
        assertEquals("5", friend.get("Point").getAsString());
        assertEquals("120", servers.voteApi.user("fan@awards.example").get("Point").getAsString());
    }
}
