/*
 * Robolectric tests of app start against stub servers. They cover the start-up requests, the
 * dialogs chosen from config flags, and the tabs with their top bars. Before each test the servers
 * are taken from Host. A test then edits the vote API's config before launch to choose which start
 * path is taken.
 */
package com.alvenor.awards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.alvenor.awards.charge.ChargeFreeFragment;
import com.alvenor.awards.main.MainFragment;
import com.alvenor.awards.news.NewsFragment;
import com.alvenor.awards.settings.SettingsFragment;
import com.alvenor.awards.vote.VoteFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    @Test
    public void startShowsTabsWithTheServersWinnerOnTheMainTab() {
        TabsActivity tabs = Host.startToTabs();

        // The winner's name arrives in the WinnerInfo intent extra and is then expected inside
        // layoutContainer2.
        assertTrue(tabs.getIntent().getStringExtra("WinnerInfo").contains("Kang Min"));
        Host.waitUntil("winner on the main tab", () -> Host.texts(tabs.findViewById(R.id.layoutContainer2)).contains("Kang Min"));
        // Exactly one config request and one winner request are expected, so start-up must not
        // repeat either call.
        assertEquals(1, servers.requestsTo("/api/init/config").size());
        assertEquals(1, servers.requestsTo("/api/candidate/winner").size());
    }

    @Test
    public void serverCheckShowsTheFinishDialogAndAsksForNoWinner() {
        // With this maintenance flag the start is expected to stop at the dialog, and the winner
        // is never requested.
        servers.voteApi.config().addProperty("IsServerCheck_Android", "y");

        Host.launch();
        Host.waitUntil("server-check dialog", () -> "The server is under maintenance until 06:00.".equals(Host.dialogMessage()));
        assertTrue(servers.requestsTo("/api/candidate/winner").isEmpty());
    }

    @Test
    public void requiredVersionAboveTheInstalledOneShowsTheUpgradeDialog() {
        // The config asks for version 1.0.10, which the test expects to be above the installed
        // version, so the upgrade dialog shows and the start stops.
        servers.voteApi.config().addProperty("IsUpgrade_Android", "1.0.10");

        Host.launch();
        Host.waitUntil("upgrade dialog", () -> "A new version is out. Please update the app.".equals(Host.dialogMessage()));
        assertTrue(servers.requestsTo("/api/candidate/winner").isEmpty());
    }

    @Test
    public void missingConfigKeyShowsTheUnknownErrorDialog() {
        // Without the URL3 key the test expects the unknown-error dialog, whose message starts
        // with the alert_error_unknown_error_occurred string.
        servers.voteApi.config().remove("URL3");

        Host.launch();
        String unknown = RuntimeEnvironment.getApplication().getString(R.string.alert_error_unknown_error_occurred);
        Host.waitUntil("unknown-error dialog", () -> Host.dialogMessage() != null && Host.dialogMessage().startsWith(unknown));
        assertTrue(servers.requestsTo("/api/candidate/winner").isEmpty());
    }

    @Test
    public void eachTabShowsItsFragmentAndTopBar() {
        TabsActivity tabs = Host.startToTabs();
        FragmentTabHost host = tabs.findViewById(android.R.id.tabhost);
        // These arrays are indexed by tab number, from 0 to 4.
        Class<?>[] fragments = {MainFragment.class, VoteFragment.class, ChargeFreeFragment.class, NewsFragment.class, SettingsFragment.class};
        int[] titles = {R.string.title_main, R.string.title_vote, R.string.title_charge, R.string.title_news, R.string.title_settings};
        // left and right icon shown, per tab (the vote tab shows the result icon: IsShow_Button is Y)
        boolean[][] icons = {{true, false}, {true, true}, {true, true}, {true, false}, {false, false}};
        // The run starts on the charge tab and revisits tabs from different neighbours, so each
        // check also covers what the previous tab left in the shared top bar.
        int[] order = {2, 1, 0, 3, 4, 2, 0, 1};
        for (int tab : order) {
            host.setCurrentTab(tab);
            Host.waitUntil("tab " + tab, () -> true);
            // The fragment is looked up by the current tab's tag and must be of the class expected
            // for that index.
            Fragment shown = tabs.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
            assertNotNull(shown);
            assertEquals(fragments[tab], shown.getClass());
            assertTrue(shown.isVisible());
            View bar = tabs.getSupportActionBar().getCustomView();
            assertEquals(tabs.getString(titles[tab]), ((TextView) bar.findViewById(R.id.txtTitle)).getText().toString());
            assertEquals("left icon of tab " + tab, icons[tab][0], bar.findViewById(R.id.imgLeftIcon).getVisibility() == View.VISIBLE);
            assertEquals("right icon of tab " + tab, icons[tab][1], bar.findViewById(R.id.imgRightIcon).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void voteTabWithoutResultButtonHasNoRightIconAfterTheChargeTab() {
        // With the result button switched off, the vote tab must hide its right icon.
        servers.voteApi.config().addProperty("IsShow_Button", "N");
        TabsActivity tabs = Host.startToTabs();
        FragmentTabHost host = tabs.findViewById(android.R.id.tabhost);

        // The charge tab shows a right icon first, so this checks that the vote tab hides it
        // rather than keeping the previous tab's icon.
        host.setCurrentTab(2);
        host.setCurrentTab(1);
        Host.waitUntil("vote tab", () -> true);
        View bar = tabs.getSupportActionBar().getCustomView();
        assertEquals(View.GONE, bar.findViewById(R.id.imgRightIcon).getVisibility());
    }
}
