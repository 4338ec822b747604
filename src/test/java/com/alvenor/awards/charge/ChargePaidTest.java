/*
 * Drives the paid charge activity against the servers, a billing service registered through
 * PaidChargeHost, and Firestore's stored documents. The hub's in-app button opens the activity,
 * and its grid lists the switched-on products. A tap passes the login, phone and server gates
 * before opening the Google Play purchase activity. The recharge button re-sends purchases left in
 * the local ledger.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.db.InAppDbInfo;
import com.alvenor.awards.db.InAppListDB;
import com.android.vending.billing.UnpaidBillingService;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServers;

/** The paid charge screen: its buttons and gates, the Google Play purchase it opens, and re-sending purchases. */
@RunWith(RobolectricTestRunner.class)
public class ChargePaidTest {
    private StubServers servers;

    @Before
    public void setUp() {
        servers = Host.servers();
        // Clears stored Firestore documents so that the purchase log read later holds only this
        // test's records.
        FirebaseFirestore.getInstance().clearStoredDocuments();
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * The type of each grid item in adapter order. The list is empty while the grid or its adapter
     * is missing, which is what waitForButtons polls on.
     */
    private static List<Integer> paidButtons(Activity activity) {
        GridView grid = activity.findViewById(R.id.gridButton);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            types.add(((GridButtonAdapter.GridButtonColumn) grid.getAdapter().getItem(i)).iType);
        }
        return types;
    }

    private static void tapButton(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.gridButton);
        grid.performItemClick(null, position, position);
        // A condition that is already true makes waitUntil just idle the main looper, running what
        // the click posted.
        Host.waitUntil("tap", () -> true);
    }

    /** The messages of the dialogs on screen (a loading dialog may be the latest). */
    private static List<String> dialogs() {
        List<String> shown = new ArrayList<>();
        // Goes through every shown dialog, not just the latest, and keeps the messages of those
        // still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null) {
                shown.add(message.getText().toString());
            }
        }
        return shown;
    }

    private static ChargePaidActivity waitForButtons(ChargePaidActivity paid) {
        Host.waitUntil("paid buttons", () -> !paidButtons(paid).isEmpty());
        return paid;
    }

    @Test
    public void paidButtonOpensGooglePlayWhoseUnpaidPurchaseEndsAsCancel() throws Exception {
        ChargeTab.login(servers);
        ChargeTab.installPlayServices();
        UnpaidBillingService billing = PaidChargeHost.registerBilling(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
        // With InApp02 switched off and InApp04 on, the grid must list types 0, 2, 3, 4 and 5.
        chargeButtons().addProperty("InApp02_Android", "N");
        chargeButtons().addProperty("InApp04_Android", "y");
        ChargeTab.tap(ChargeTab.open(), ChargeFreeFragment.FREE_TYPE_INAPP);
        ChargePaidActivity paid = waitForButtons(Host.nextStarted(ChargePaidActivity.class));

        Host.waitUntil("my points", () -> ChargeTab.points(paid.findViewById(R.id.fragMyPointInfo)).contains("120"));
        assertEquals(Arrays.asList(0, 2, 3, 4, 5), paidButtons(paid));
        assertEquals(View.GONE, paid.findViewById(R.id.btnRecharge).getVisibility());
        // Position 1 is the second button, type 2, which reaches the Google activity as its
        // skuType extra.
        tapButton(paid, 1);
        InappGoogleActivity google = Host.nextStarted(InappGoogleActivity.class);
        assertEquals(2, google.getIntent().getIntExtra("skuType", -1));

        // Waits until the activity has sent its intent-sender request for the purchase screen
        // before answering it through the billing service.
        Host.waitUntil("Google Play's purchase screen", () -> shadowOf(google).getLastIntentSenderRequest() != null);
        // The answer leaves the purchase unpaid: the activity finishes with no dialog shown and no
        // order sent to the server.
        PaidChargeHost.answerPurchaseScreen(google, billing);
        assertTrue(google.isFinishing());
        assertNull(Host.dialogMessage());
        List<Map<String, Object>> log = new ArrayList<>(FirebaseFirestore.getInstance().getStoredDocuments("AndroidInappLog").values());
        // Expects two records in order: a click with no error, then a cancel with "User Cancel".
        // Both are for product awards_point_03 and user 10001, with an empty transaction and
        // receipt.
        String[] states = {"click", "cancel"};
        String[] errors = {"", "User Cancel"};
        assertEquals(2, log.size());
        for (int i = 0; i < 2; i++) {
            Map<String, Object> record = log.get(i);
            assertEquals(states[i], record.get("state"));
            assertEquals(errors[i], record.get("errMessage"));
            assertEquals("awards_point_03", record.get("productId"));
            assertEquals("10001", record.get("userCode"));
            assertEquals("fan@awards.example", record.get("email"));
            assertEquals("android", record.get("os"));
            assertEquals("", record.get("transactionId"));
            assertEquals("", record.get("receipt"));
            // The process id must be the user code 10001 followed by fourteen digits.
            assertTrue(((String) record.get("processId")).matches("10001\\d{14}"));
        }
        assertTrue(servers.requestsTo("/api/charge/inapp/android").isEmpty());
    }

    private JsonObject chargeButtons() {
        return servers.voteApi.data.getAsJsonObject("chargeButton");
    }

    @Test
    public void aTapPassesLoginPhoneAndServerGatesAndNeedsPlayServices() {
        // Built directly while logged out, so a tap on the first button asks for login.
        ChargePaidActivity loggedOut = waitForButtons(Robolectric.buildActivity(ChargePaidActivity.class).setup().get());
        tapButton(loggedOut, 0);
        assertEquals(text(R.string.alert_need_login), Host.dialogMessage());

        JsonObject user = servers.voteApi.user("fan@awards.example");
        // The server user's IsPhoneAuth is set before loginAs, which copies it into the app's
        // preferences, so the next tap stops at the phone gate.
        user.addProperty("IsPhoneAuth", "N");
        Host.loginAs(servers, "fan@awards.example");
        ChargePaidActivity paid = waitForButtons(Robolectric.buildActivity(ChargePaidActivity.class).setup().get());
        tapButton(paid, 0);
        assertEquals(text(R.string.alert_need_phone_auth), Host.dialogMessage());

        user.addProperty("IsPhoneAuth", "Y");
        // Logging in again with "Y" moves the same screen's next tap past the phone gate to the
        // Google Play alert, which appears only after the looper runs.
        Host.loginAs(servers, "fan@awards.example");
        tapButton(paid, 0);
        Host.waitUntil("Play dialog", () -> text(R.string.alert_need_google_play).equals(Host.dialogMessage()));

        // Closing paid charging in the server config turns the tap's result into the server's
        // message, and no in-app order is sent.
        servers.voteApi.data.getAsJsonObject("paidCharge").getAsJsonObject("Charge").addProperty("IsCharge_Android", "N");
        tapButton(paid, 0);
        Host.waitUntil("server's message", () -> "Paid charging is closed for now.".equals(Host.dialogMessage()));
        assertTrue(servers.requestsTo("/api/charge/inapp/android").isEmpty());
    }

    @Test
    public void rechargeResendsTheUsersUnprocessedPurchasesOnceEach() {
        Host.loginAs(servers, "fan@awards.example");
        InAppListDB ledger = new InAppListDB(RuntimeEnvironment.getApplication());
        // A purchase by another user, 20002, is already in the ledger when the screen opens, and
        // the recharge button still stays hidden.
        ledger.insert("20002", "GPA.4", "awards_point_01", "token-4");
        ActivityController<ChargePaidActivity> screen = Robolectric.buildActivity(ChargePaidActivity.class).setup();
        ChargePaidActivity paid = waitForButtons(screen.get());
        View recharge = paid.findViewById(R.id.btnRecharge);
        assertEquals(View.GONE, recharge.getVisibility());

        // Adds three purchases for this user: GPA.2 is listed in paidOrders as already credited,
        // and GPA.3 names product awards_point_99.
        ledger.insert("10001", "GPA.1", "awards_point_01", "token-1");
        ledger.insert("10001", "GPA.2", "awards_point_02", "token-2");
        ledger.insert("10001", "GPA.3", "awards_point_99", "token-3");
        JsonArray credited = new JsonArray();
        credited.add("GPA.2");
        servers.voteApi.data.add("paidOrders", credited);
        // Pausing and resuming the screen brings the recharge button up for these new rows.
        screen.pause().resume();
        Host.waitUntil("recharge button", () -> recharge.getVisibility() == View.VISIBLE);

        recharge.performClick();
        Host.waitUntil("result", () -> dialogs().contains(text(R.string.alert_paid_charge_recharge_result_fail, 1, 1)));
        // Worked: there are three requests, one per row of user 10001. Only GPA.1 adds points, 120
        // + 100 = 220, with one "100 points" history entry. GPA.1 and GPA.2 leave the ledger while
        // GPA.3 stays, so the button stays visible.
        List<InAppDbInfo> left = ledger.selectForServer("10001");
        assertEquals(1, left.size());
        assertEquals("GPA.3", left.get(0).orderId);
        assertEquals(View.VISIBLE, recharge.getVisibility());
        assertEquals(3, servers.requestsTo("/api/charge/inapp/android").size());
        JsonObject user = servers.voteApi.user("fan@awards.example");
        assertEquals("220", user.get("Point").getAsString());
        JsonArray history = user.getAsJsonObject("History").getAsJsonArray("charge");
        assertEquals(1, history.size());
        assertEquals("100 points", history.get(0).getAsJsonObject().get("ProductName").getAsString());
        Host.waitUntil("points refreshed", () -> ChargeTab.points(paid.findViewById(R.id.fragMyPointInfo)).contains("220"));
    }
}
