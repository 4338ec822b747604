/*
 * Runs ChargeFanpointActivity against the stub servers, reading its spinner, dialogs, toasts and
 * the servers' request log. With a stored login the screen asks the fan-point API for user info,
 * logs in, asks again, then lists the tickets and the user's points; an exchange asks for a
 * ticket, asks for confirmation, posts the charge and reloads. Without a fan-point account it
 * shows a sign-up page whose script callbacks, called here directly, lead on to login or close the
 * screen. open keeps the controller so a test can later pause, stop and destroy the screen, which
 * logs out.
 */
package com.alvenor.awards.fanpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.charge.ChargeFanpointActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Exchange;
import stub.server.FanpointServer;
import stub.server.StubServers;

/** The exchange of fan points for vote tickets (ChargeFanpointActivity, started by the charge hub's fan-point button). */
@RunWith(RobolectricTestRunner.class)
public class FanpointExchangeTest {
    /**
     * Used both for the app login and to find the matching fan-point account in the stub data.
     */
    private static final String MAIL = "fan@awards.example";
    private StubServers servers;
    /**
     * Set by open, so it always holds the latest screen; the logout test opens a second screen and
     * then drives that one.
     */
    private ActivityController<ChargeFanpointActivity> controller;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /** Opens the screen as the charge hub's fan-point button does: no extras. */
    private ChargeFanpointActivity open() {
        // No extras: the screen takes the e-mail and user code from the stored login, which is why
        // the logout test can close it early by removing the stored e-mail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeFanpointActivity.class);
        controller = Robolectric.buildActivity(ChargeFanpointActivity.class, intent).setup();
        return controller.get();
    }

    private static List<String> tickets(ChargeFanpointActivity activity) {
        // The adapter is null until the screen sets one, so the loop then yields an empty list
        // instead of throwing.
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.spnVotingTicket)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static void waitForTickets(ChargeFanpointActivity activity, int rows) {
        // The count includes the placeholder row "Select a vote ticket" at position 0, so 3 means
        // two tickets and 1 means none.
        Host.waitUntil(rows + " spinner rows", () -> tickets(activity).size() == rows);
    }

    private static void tapExchange(ChargeFanpointActivity activity) {
        activity.findViewById(R.id.btnExchangeFanPoint).performClick();
        // Idling the main looper runs the work the click posted, so the resulting dialog exists
        // before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The messages of every dialog shown so far (a loading dialog may stand over the latest one). */
    private static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        // Every dialog shown so far is checked; a dialog with no message view is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    private JsonArray fanpointTickets() {
        // The stub server's ticket list for MAIL.
        return FanpointServer.account(servers.voteApi.data, MAIL).getAsJsonArray("voteInfos");
    }

    private List<String> fanpointPaths() {
        List<String> paths = new ArrayList<>();
        // The log is locked while it is read, since the servers add to it from their own threads.
        synchronized (servers.requests) {
            for (Exchange.Record r : servers.requests) {
                if (r.path.startsWith("/openapi")) {
                    // Host and path only, for example "test.openapi.example/openapi/login".
                    paths.add(r.host + r.path);
                }
            }
        }
        return paths;
    }

    @Test
    public void withAnAccountTheScreenLogsInAndListsTheTicketsAndMyPoints() {
        Host.loginAs(servers, MAIL);
        ChargeFanpointActivity activity = open();

        // After the first user-info request fails to find a login, the screen logs in and asks
        // again; the login leaves a requestKey on the stub account.
        waitForTickets(activity, 3);
        assertEquals(Arrays.asList("Select a vote ticket", "10 vote tickets 10 P", "50 vote tickets 50 P"), tickets(activity));
        Host.waitUntil("my points", () -> "120 P".equals(((TextView) activity.findViewById(R.id.txtMyPoint)).getText().toString()));
        assertEquals(Arrays.asList("test.openapi.example/openapi/userinfo", "test.openapi.example/openapi/login",
                "test.openapi.example/openapi/userinfo"), fanpointPaths());
        assertNotNull(FanpointServer.account(servers.voteApi.data, MAIL).get("requestKey"));
    }

    @Test
    public void exchangeNeedsAChoiceThenConfirmsCreditsTheTicketOnceAndReloadsTheList() {
        // loginAs returns the stub's user object, which the server changes in place, so the points
        // and history below are read after the exchange.
        JsonObject user = Host.loginAs(servers, MAIL);
        ChargeFanpointActivity activity = open();
        waitForTickets(activity, 3);

        // With the placeholder still selected, the tap shows the selection alert instead of a
        // confirmation.
        tapExchange(activity);
        assertEquals("Please select a vote ticket.", Host.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ((Spinner) activity.findViewById(R.id.spnVotingTicket)).setSelection(2);
        tapExchange(activity);
        assertEquals("Exchange Fan Points for 50 vote tickets (50 P)?", Host.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success message is searched among every dialog, since a loading dialog may be the
        // latest one.
        Host.waitUntil("success dialog", () -> dialogMessages().contains("You received 50 vote tickets (50 P)."));
        // After the reload the exchanged ticket is gone, leaving the placeholder and the 10-ticket
        // row, and the points go from 120 to 170.
        Host.waitUntil("reloaded list", () -> tickets(activity).size() == 2);
        assertEquals("10 vote tickets 10 P", tickets(activity).get(1));
        Host.waitUntil("my points after the exchange", () -> "170 P".equals(((TextView) activity.findViewById(R.id.txtMyPoint)).getText().toString()));
        List<Exchange.Record> exchanges = servers.requestsTo("/api/charge/fanpoint/vote");
        // Exactly one request proves the ticket is credited once.
        assertEquals(1, exchanges.size());
        assertEquals("502", exchanges.get(0).params.get("num"));
        assertEquals(MAIL, exchanges.get(0).params.get("mail"));
        // The 50 points show up in the user's Point, now 170, and as one charge history entry.
        assertEquals("170", user.get("Point").getAsString());
        assertEquals(1, fanpointTickets().size());
        JsonArray charges = user.getAsJsonObject("History").getAsJsonArray("charge");
        assertEquals(1, charges.size());
        assertEquals("50 vote tickets", charges.get(0).getAsJsonObject().get("ProductName").getAsString());
        assertEquals(50, charges.get(0).getAsJsonObject().get("Point").getAsInt());
    }

    @Test
    public void withoutEmailOrUserCodeTheLoginToastShowsAndTheScreenCloses() {
        // No loginAs here, so there is no stored e-mail or user code: the screen shows the toast
        // and closes before any fan-point request.
        ChargeFanpointActivity activity = open();

        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(fanpointPaths().isEmpty());
    }

    @Test
    public void withoutAnAccountTheSignUpPageOpensAndItsDoneLeadsToLogin() throws Exception {
        Host.loginAs(servers, MAIL);
        // Without a fan-point account for MAIL the screen loads the sign-up page instead of the
        // ticket list.
        servers.voteApi.data.getAsJsonObject("fanpoint").getAsJsonArray("accounts")
                .remove(FanpointServer.account(servers.voteApi.data, MAIL));
        ChargeFanpointActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);

        Host.waitUntil("sign-up page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        // The hash is MD5 of product key, e-mail, phone and access key joined in that order,
        // printed as 32 lowercase hex digits; BigInteger with signum 1 keeps the digest positive
        // and %032x keeps leading zeros.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                ("awardsFanpointProductKey00000001" + MAIL + "1012345678" + "awardsFanpointAccessKey000000001")
                        .getBytes(StandardCharsets.UTF_8))));
        // In the page URL the e-mail is URL-encoded and the country code is KR.
        String url = "http://test.openapi.example:7070/openapiview/sign/check?email=fan%40awards.example&phone=1012345678"
                + "&hashValue=" + hash + "&productKey=awardsFanpointProductKey00000001&countryCode=KR";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutWebView).getVisibility());
        // While the sign-up page shows, its layout is visible and the action bar is hidden.
        assertFalse(activity.getSupportActionBar().isShowing());

        // The host's part: the WebView loads the page, whose script then calls the "Fanpoint" bridge.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = page.getInputStream()) {
            // The page is fetched directly to check that its script calls Fanpoint.showMypoint;
            // the test then makes that call itself.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Fanpoint.showMypoint"));
        }
        // Serving the sign-up page created the account again in the stub data.
        assertNotNull(FanpointServer.account(servers.voteApi.data, MAIL));
        // The call the page's script would make: the screen hides the web view, shows the action
        // bar, logs in and lists only the placeholder, as the new account has no tickets.
        activity.showMypoint("0", "0");

        waitForTickets(activity, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutWebView).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(fanpointPaths().contains("test.openapi.example/openapi/login"));
        tapExchange(activity);
        // With only the placeholder, the tap gives the no-tickets alert, not the selection alert.
        assertEquals("There are no vote tickets to exchange.", Host.dialogMessage());
    }

    @Test
    public void theSignUpPagesCloseClosesTheScreen() {
        Host.loginAs(servers, MAIL);
        servers.voteApi.data.getAsJsonObject("fanpoint").getAsJsonArray("accounts")
                .remove(FanpointServer.account(servers.voteApi.data, MAIL));
        ChargeFanpointActivity activity = open();
        Host.waitUntil("sign-up page", () -> shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl() != null);

        // The sign-up page's close callback finishes the whole screen once the main looper runs
        // its posted work.
        activity.closeWebview();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenLogsOutOfFanpoint() throws Exception {
        Host.loginAs(servers, MAIL);
        ChargeFanpointActivity activity = open();
        waitForTickets(activity, 3);

        // Destroying the screen sends one logout request, which clears the account's requestKey.
        controller.pause().stop().destroy();

        Host.waitUntil("logout", () -> servers.requestsTo("/openapi/logout").size() == 1);
        assertNull(FanpointServer.account(servers.voteApi.data, MAIL).get("requestKey"));

        // Without login info the screen closes before it sets up the API, and leaving it sends nothing.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("com.alvenor.awards.UserEmailAddress").commit();
        open();
        controller.pause().stop().destroy();
        // There is no request to wait for here, so a fixed pause gives a late logout time to
        // arrive before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, servers.requestsTo("/openapi/logout").size());
    }

    @Test
    public void aRefusalShowsTheServersMessageAndAnHttpErrorTheUnknownError() {
        Host.loginAs(servers, MAIL);
        // With its product key removed, the stub refuses the request with its own message, which
        // the screen shows as a toast before closing.
        servers.voteApi.data.getAsJsonObject("fanpoint").getAsJsonObject("products").remove("awardsFanpointProductKey00000001");
        ChargeFanpointActivity refused = open();
        Host.waitUntil("refusal", () -> "Unknown product key.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(refused.isFinishing());

        // The stand-in fails with HTTP 500 without its Fanpoint state.
        servers.voteApi.data.remove("fanpoint");
        ChargeFanpointActivity failed = open();
        // An HTTP failure shows the generic unknown-error text instead of a server message.
        Host.waitUntil("failure", () -> "An unknown error occurred. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(failed.isFinishing());
    }
}
