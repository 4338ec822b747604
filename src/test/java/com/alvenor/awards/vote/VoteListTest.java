/*
 * Checks the vote tab's list against the stub server: one page per award with ranked rows,
 * percents, bands and thumbnails, opening an award from elsewhere, the sort toggle, pull to
 * refresh, the empty label, the login prompt for a row tap without login, and the tab strip's text
 * size. Tests edit the server's candidates and award titles through the candidates and awards
 * helpers, then reload through a refresh or by opening a page. VoteHost finds pages and rows and
 * waits for the expected names.
 */
package com.alvenor.awards.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;
import com.alvenor.awards.settings.LoginActivity;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for every row
public class VoteListTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    @Test
    public void voteTabShowsOnePagePerAwardTitledByTheServerWithRankedCandidates() {
        TabsActivity tabs = Host.startToTabs();
        // The title is changed after the app has started but before the vote tab opens, so the
        // page title must come from the server.
        awards().get(0).getAsJsonObject().addProperty("Title", "Best Male Solo");

        VoteListFragment page = VoteHost.openVoteTab(tabs, 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");

        // Three pages, one per award type the server lists.
        assertEquals(3, VoteHost.pager(tabs).getFragmentCount());
        Host.waitUntil("server's title", () -> "Best Male Solo".equals(VoteHost.pager(tabs).getPagerSlidingTabStripAdapter().getPageTitle(0)));
        assertEquals("Best Female Artist", VoteHost.pager(tabs).getPagerSlidingTabStripAdapter().getPageTitle(1));
        assertTrue(servers.requestsTo("/api/candidate/sort/rank/award/male/season/final").size() > 0);
        View top = VoteHost.row(page, 0);
        // Row texts in order: rank, name, title and percent.
        assertEquals("[1, Kang Min, Blue Night, 40.0%]", Host.texts(top).toString());
        // The bar's progress is the percent of the row, 40.0% giving 40.
        assertEquals(40, ((ProgressBar) top.findViewById(R.id.pbPercent)).getProgress());
        assertNotNull(((ImageView) top.findViewById(R.id.imgThumb)).getDrawable());
        // Only the prefix is checked, so the test does not depend on the current time.
        assertTrue(((TextView) page.getView().findViewById(R.id.txtLoadedDate)).getText().toString().startsWith("As of 20"));
        // season "final": position 0 is the top band, 1 and 2 the middle band, the rest normal
        int[] bands = {R.color.color_vote_column_bg_top, R.color.color_vote_column_bg_middle, R.color.color_vote_column_bg_middle, R.color.color_vote_column_bg};
        for (int i = 0; i < bands.length; i++) {
            assertEquals("band of row " + i, ContextCompat.getColor(tabs, bands[i]), ((ColorDrawable) VoteHost.row(page, i).getBackground()).getColor());
        }
    }

    @Test
    public void awardChosenElsewhereOpensItsPage() {
        TabsActivity tabs = Host.startToTabs();
        VoteHost.openVoteTab(tabs, 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        // Leaves the vote tab first, so goVoteTab has to switch tabs and select the female page,
        // index 1.
        tabs.setCurrentTab(0);

        tabs.goVoteTab("female");
        Host.waitUntil("female page", () -> VoteHost.pager(tabs) != null && VoteHost.pager(tabs).getViewPager().getCurrentItem() == 1);
        VoteHost.waitForNames(VoteHost.page(tabs, 1), "Yuna Seo", "Mina Lee");
    }

    @Test
    public void sortToggleSwitchesBetweenTheTwoServerSorts() {
        VoteListFragment page = VoteHost.openVoteTab(Host.startToTabs(), 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        TextView toggle = page.getView().findViewById(R.id.txtChangeSortType);
        TextView current = page.getView().findViewById(R.id.txtCurSortType);
        assertEquals("Sorted by votes / Sort by name", current.getText() + " / " + toggle.getText());

        toggle.performClick();
        // Name sort lists the candidates alphabetically.
        VoteHost.waitForNames(page, "Ari Choi", "Jun Park", "Kang Min", "Leo Han");
        assertEquals("Sorted by name / Sort by votes", current.getText() + " / " + toggle.getText());
        // Exactly one request went to the server's name sort.
        assertEquals(1, servers.requestsTo("/api/candidate/sort/name/award/male/season/final").size());

        toggle.performClick();
        VoteHost.waitForNames(page, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        assertEquals("Sorted by votes / Sort by name", current.getText() + " / " + toggle.getText());
    }

    @Test
    public void pullToRefreshLoadsTheNewRanking() throws Exception {
        VoteListFragment page = VoteHost.openVoteTab(Host.startToTabs(), 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        // Ari Choi, index 3, is raised to 100 final votes. Her 52.6% after the refresh matches 100
        // of 190 votes, the other three keeping their 90.
        candidates("male").get(3).getAsJsonObject().getAsJsonObject("Votes").addProperty("final", 100);

        VoteHost.pullToRefresh(page);
        VoteHost.waitForNames(page, "Ari Choi", "Kang Min", "Jun Park", "Leo Han");
        assertEquals("[1, Ari Choi, Old Town, 52.6%]", Host.texts(VoteHost.row(page, 0)).toString());
        // The refresh indicator is turned off once the new ranking has loaded.
        assertEquals(false, ((android.support.v4.widget.SwipeRefreshLayout) VoteHost.list(page).getParent()).isRefreshing());
    }

    @Test
    public void awardWithoutCandidatesShowsTheEmptyLabel() throws Exception {
        VoteListFragment page = VoteHost.openVoteTab(Host.startToTabs(), 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        TextView empty = page.getView().findViewById(R.id.txtEmpty);
        assertEquals(View.GONE, empty.getVisibility());
        // Removes from the highest index down so that each remaining index still points at a
        // candidate.
        candidates("male").remove(3);
        candidates("male").remove(2);
        candidates("male").remove(1);
        candidates("male").remove(0);

        VoteHost.pullToRefresh(page);
        Host.waitUntil("empty label", () -> empty.getVisibility() == View.VISIBLE);
        // With no names given, this waits until the list shows no rows.
        VoteHost.waitForNames(page);
        // An empty award shows only the label, with no error dialog.
        assertNull(Host.dialogMessage());
    }

    @Test
    public void rowTapWithoutLoginShowsTheLoginPrompt() {
        TabsActivity tabs = Host.startToTabs();
        VoteListFragment page = VoteHost.openVoteTab(tabs, 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");

        // No one is logged in, so tapping a row prompts for login instead of opening the detail.
        VoteHost.row(page, 2).performClick();
        Host.waitUntil("login prompt", () -> "Please log in first.".equals(Host.dialogMessage()));
        VoteHost.press(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tabTextSizeSetBeforeTheViewIsKept() {
        // The tab strip fragment is set up on its own, with its text size set before its view
        // exists.
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PagerSlidingTabStripFragment pager = PagerSlidingTabStripFragment.newInstance();
        pager.setTextSize(16);
        pager.addFragment(new Fragment(), "Male");
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        // 16 is taken as dp; the first tab's TextView must report exactly that value in px,
        // truncated to an int.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, screen.getResources().getDisplayMetrics());
        assertEquals((int) px, ((TextView) ((ViewGroup) pager.getPagerSlidingTabStrip().getChildAt(0)).getChildAt(0)).getTextSize(), 0);
    }

    /**
     * The server's live candidate array for this award, so edits change the next ranking the app
     * loads.
     */
    private JsonArray candidates(String award) {
        return servers.voteApi.data.getAsJsonObject("candidates").getAsJsonArray(award);
    }

    /**
     * The AwardType array of the server's config, whose entries supply the page titles.
     */
    private JsonArray awards() {
        return servers.voteApi.config().getAsJsonArray("AwardType");
    }
}
