/*
 * Checks the vote detail screen opened by tapping Leo Han, the third row of the first award's
 * page, with the seeded fan logged in. It covers the intent extras and labels, spending remaining
 * votes before points, the refusals, and the profile and banner links. Each test gets fresh stub
 * servers and keeps the server's fan user, which tests edit before opening the detail to set
 * counts and flags, and read afterwards to check the vote history. waitForMine polls the points
 * and votes labels because they change only after the server answers.
 */
package com.alvenor.awards.vote;

import static com.alvenor.awards.vote.VoteHost.text;
import static com.alvenor.awards.vote.VoteHost.waitForMine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.settings.LoginActivity;
import com.alvenor.awards.settings.PhoneAuthActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every row
public class VoteDetailTest {
    private StubServers servers;
    /**
     * The fan account as the server holds it; changing its counts or flags before opening the
     * detail changes what the screen loads.
     */
    private JsonObject user;

    @Before
    public void startServers() {
        servers = Host.servers();
        user = servers.voteApi.user("fan@awards.example");
    }

    @Test
    public void rowTapWithLoginShowsTheCandidateAndMyPointsAndVotes() {
        // Position 2 is Leo Han, so the extras carry candidate 103, rank 3 and 20.0 percent.
        VoteDetailActivity detail = VoteHost.openDetail(servers, 2);

        Intent extras = detail.getIntent();
        assertEquals(103, extras.getIntExtra("candidateID", 0));
        assertEquals(3, extras.getIntExtra("rank", 0));
        assertEquals("20.0", extras.getStringExtra("votePercent"));
        assertEquals("final", extras.getStringExtra("seasonType"));
        assertArrayEquals(new String[] {"male", "female", "song"}, extras.getStringArrayExtra("CandidateTabType"));
        assertEquals("Best Male Artist", text(detail, R.id.txtSeasonTitle));
        assertEquals("Leo Han", text(detail, R.id.txtCandidateName));
        assertEquals("Paper Moon", text(detail, R.id.txtCandidateTitle));
        assertEquals("Age 29 · 175cm, 63kg", text(detail, R.id.txtCandidateInfo));
        waitForMine(detail, "120 P", "2 votes");
    }

    @Test
    public void votesUseRemainingVotesThenPointsAndMoveThePercent() throws Exception {
        VoteDetailActivity detail = VoteHost.openDetail(servers, 2);
        waitForMine(detail, "120 P", "2 votes");

        // The first tap spends a remaining vote, 2 to 1. The dialog's positive button votes again,
        // 1 to 0. With no votes left, the next vote costs a point, 120 to 119.
        detail.findViewById(R.id.layoutVoteUseDetail).performClick();
        Host.waitUntil("vote counted", () -> "Your vote for Leo Han counted.".equals(Host.dialogMessage()));
        waitForMine(detail, "120 P", "1 votes");
        VoteHost.press(DialogInterface.BUTTON_POSITIVE);
        waitForMine(detail, "120 P", "0 votes");
        VoteHost.press(DialogInterface.BUTTON_POSITIVE);
        waitForMine(detail, "119 P", "0 votes");
        // Three use entries, one per vote; the last, paid with a point, records 1 point and names
        // Leo Han.
        JsonArray used = user.getAsJsonObject("History").getAsJsonArray("use");
        assertEquals(3, used.size());
        assertEquals("1", used.get(2).getAsJsonObject().get("Point").getAsString());
        assertTrue(used.get(2).getAsJsonObject().get("CandidateInfo").getAsString().contains("\"Leo Han\""));

        // After a refresh, Leo Han's row matches 23 of 103 votes: his 20 of 100 plus the three
        // just cast, which is 22.3%.
        detail.finish();
        VoteListFragment page = VoteHost.page(TabsActivity.getInstance(), 0);
        VoteHost.pullToRefresh(page);
        Host.waitUntil("new percent", () -> Host.texts(VoteHost.row(page, 2)).contains("22.3%"));
    }

    @Test
    public void voteWithNothingLeftIsRefused() {
        // Zero remaining votes for the male award and zero points, so the vote must be refused.
        user.addProperty("RemainVoteCountMALE", "0");
        user.addProperty("Point", "0");
        VoteDetailActivity detail = VoteHost.openDetail(servers, 2);
        waitForMine(detail, "0 P", "0 votes");

        detail.findViewById(R.id.layoutVoteUseDetail).performClick();
        Host.waitUntil("refusal", () -> "You have no votes or points left.".equals(Host.dialogMessage()));
        // Leo Han, index 2 of the male candidates, still has his 20 final votes on the server.
        assertEquals(20, servers.voteApi.data.getAsJsonObject("candidates").getAsJsonArray("male").get(2)
                .getAsJsonObject().getAsJsonObject("Votes").get("final").getAsInt());
    }

    @Test
    public void voteNeedsAVerifiedPhoneAndALogin() {
        // The user is logged in but not phone-verified, so the vote goes to the phone prompt
        // first.
        user.addProperty("IsPhoneAuth", "N");
        VoteDetailActivity detail = VoteHost.openDetail(servers, 2);
        waitForMine(detail, "120 P", "2 votes");

        detail.findViewById(R.id.layoutVoteUseDetail).performClick();
        Host.waitUntil("phone prompt", () -> "Please verify your phone number first.".equals(Host.dialogMessage()));
        VoteHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PhoneAuthActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Removing the stored access token makes the next tap see a logged-out user.
        PreferenceManager.getDefaultSharedPreferences(detail).edit().remove("com.alvenor.awards.AccessToken").commit();
        detail.findViewById(R.id.layoutVoteUseDetail).performClick();
        Host.waitUntil("login prompt", () -> "Please log in first.".equals(Host.dialogMessage()));
        VoteHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Neither refused tap sent a vote request.
        assertTrue(servers.requestsTo("/api/vote").isEmpty());
    }

    @Test
    public void profileAndBannerOpenTheirPages() {
        VoteDetailActivity detail = VoteHost.openDetail(servers, 2);

        detail.findViewById(R.id.btnViewProfile).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Profile", profile.getStringExtra("title"));
        assertEquals("http://203.0.113.10/contest/contestant/2018/3", profile.getStringExtra("url"));

        detail.findViewById(R.id.btnBanner).performClick();
        Intent banner = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("http://banner.example/Movesite", banner.getStringExtra("url"));
    }
}
