/*
 * Drives the main and news tabs of a TabsActivity started against the test servers, and asserts
 * what the sections show and what taps open. Most tests first shape the servers' JSON
 * (servers.voteApi.data or config) and then call startToMainTab, which waits until the sections
 * have content. The view helpers look everything up through the tabs field, so they follow it when
 * a test reassigns it after a recreate. Tab 1 is the vote tab and tab 3 the news tab; news pages 0
 * to 3 are Notice, Event, News and Tvcast. Time-based behaviour is advanced with the main looper's
 * idleFor.
 */
package com.alvenor.awards.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.news.NewsChildFragment;
import com.alvenor.awards.news.PlayerActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

/** The main tab (MainFragment and its sections) and the news tab, run from TabsActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can edit the JSON the servers answer with and count the requests to a path.
     */
    private StubServers servers;
    /**
     * Set by startToMainTab and reassigned after a recreate; every view helper reads it.
     */
    private TabsActivity tabs;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    private void startToMainTab() {
        tabs = Host.startToTabs();
        // Waits for the last section to have a child and for a winner name in the second, so tests
        // never read sections that are still filling.
        Host.waitUntil("the main tab's sections", () -> section(R.id.layoutContainer4).getChildCount() > 0
                && section(R.id.layoutContainer2).findViewById(R.id.txtDisplayName) != null);
    }

    /**
     * findViewById gives null for an id the current screen lacks, which is why the wait for the
     * re-shown main tab checks for null first.
     */
    private ViewGroup section(int id) {
        return tabs.findViewById(id);
    }

    private FragmentTabHost tabHost() {
        return tabs.findViewById(android.R.id.tabhost);
    }

    private Fragment mainTab() {
        // Found by its tab tag, the string resource tab_tag1; findFragmentByTag gives null while
        // no such fragment is added, which the recreate wait checks.
        return tabs.getSupportFragmentManager().findFragmentByTag(tabs.getString(R.string.tab_tag1));
    }

    /** Whether the view shows this bundled drawable (drawables of one resource share their state). */
    private boolean isImage(ImageView view, int drawable) {
        // A drawable decoded from a file has a different state, so any image that is not bundled
        // reads as false.
        return view.getDrawable().getConstantState() == tabs.getResources().getDrawable(drawable, null).getConstantState();
    }

    private NewsChildFragment newsPage(int page) {
        // All conditions must hold at once: tab 3 current, the pager added under NewsViewPager
        // with its ViewPager, the requested page selected, and that page's web view created.
        Host.waitUntil("news tab on page " + page, () -> {
            PagerSlidingTabStripFragment pager = (PagerSlidingTabStripFragment) tabs.getSupportFragmentManager().findFragmentByTag("NewsViewPager");
            return tabHost().getCurrentTab() == 3 && pager != null && pager.getViewPager() != null
                    && pager.getViewPager().getCurrentItem() == page && ((NewsChildFragment) pager.getFragment(page)).getMainWebView() != null;
        });
        // Looked up again because the waiting lambda can only return a boolean.
        return (NewsChildFragment) ((PagerSlidingTabStripFragment) tabs.getSupportFragmentManager().findFragmentByTag("NewsViewPager")).getFragment(page);
    }

    @Test
    public void headlineOpensItsNewsPageAndTheHomeImageTheBrowser() {
        startToMainTab();
        assertTrue(Host.texts(section(R.id.layoutContainer1)).contains("Final round: vote for your star!"));

        tabs.findViewById(R.id.imgHome).performClick();
        // The home image opens the in-app browser with the site's address as its url extra.
        assertEquals("http://awards-site.example/Movesite", Host.nextStarted(WebBrowserActivity.class).getIntent().getStringExtra("url"));

        tabs.findViewById(R.id.layoutNoticeBar).performClick();
        // The notice bar switches to page 1 of the news tab, Event, and loads the Event address
        // with id=7 as its query.
        assertEquals("http://awards.example/Event?id=7", shadowOf(newsPage(1).getMainWebView()).getLastLoadedUrl());
    }

    @Test
    public void newsTabHasFourPagesLoadedWithTheAppsHeaders() {
        // loginAs returns the user JSON whose AccessToken the web view must send as Authorization.
        JsonObject user = Host.loginAs(servers, "fan@awards.example");
        startToMainTab();
        tabHost().setCurrentTab(3);
        NewsChildFragment notice = newsPage(0);

        PagerSlidingTabStripFragment pager = (PagerSlidingTabStripFragment) notice.getParentFragment();
        assertEquals(4, pager.getFragmentCount());
        String[] pages = {"Notice", "Event", "News", "Tvcast"};
        for (int i = 0; i < 4; i++) {
            assertEquals(tabs.getResources().getStringArray(R.array.news_tab)[i], pager.getPagerSlidingTabStripAdapter().getPageTitle(i));
            assertEquals("http://awards.example/" + pages[i], ((NewsChildFragment) pager.getFragment(i)).getMainUrl());
        }
        // Only page 0 is checked for a load; the headers are those of its last load.
        assertEquals("http://awards.example/Notice", shadowOf(notice.getMainWebView()).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(notice.getMainWebView()).getLastAdditionalHttpHeaders();
        assertEquals(user.get("AccessToken").getAsString(), headers.get("Authorization"));
        assertEquals("10001", headers.get("UserCode"));
        assertEquals("fan@awards.example", headers.get("Email"));
        assertEquals("1.0.0", headers.get("Version"));
    }

    @Test
    public void logoShowsTheBundledImageUntilAHomeImageIsStored() throws Exception {
        // image is a live part of the servers' config, so blanking Image_Main_Android changes what
        // the app gets at start.
        JsonObject image = servers.voteApi.config().getAsJsonObject("Image_Main");
        String url = image.get("Image_Main_Android").getAsString();
        image.addProperty("Image_Main_Android", "");
        startToMainTab();
        assertTrue(isImage(tabs.findViewById(R.id.imgLogo), R.drawable.img_home_logo));

        // Mode 0 is Context.MODE_PRIVATE; the image bytes go into the app's files under the name
        // img_home_bg.
        try (FileOutputStream out = app.openFileOutput("img_home_bg", 0)) {
            out.write(Files.readAllBytes(new File(StubServers.HOME, "images/home_2026.png").toPath()));
        }
        // Now the stored file, the stored address and the served address all agree, and the second
        // start shows a drawable other than the bundled logo.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.alvenor.awards.HomeImageUrl", url).commit();
        image.addProperty("Image_Main_Android", url);
        startToMainTab();
        assertFalse(isImage(tabs.findViewById(R.id.imgLogo), R.drawable.img_home_logo));
    }

    /** The winner shown now: the item whose last animation is the entering one. */
    private String shownWinner() {
        ViewGroup items = section(R.id.layoutContainer2).findViewById(R.id.layoutContainer);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // The entering item is told apart by its DecelerateInterpolator; null is returned if
            // no item has one.
            if (item.getAnimation() != null && item.getAnimation().getInterpolator() instanceof DecelerateInterpolator) {
                return ((TextView) item.findViewById(R.id.txtDisplayName)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void winnersRotateEveryThreeSecondsRefreshFromTheServerAndOpenTheVoteTab() {
        startToMainTab();
        assertTrue(Host.texts(section(R.id.layoutContainer2)).containsAll(Arrays.asList("Weekly No.1", "Kang Min", "Blue Night", "Best Male Artist")));
        String first = shownWinner();
        // Advancing the main looper's clock by 3 seconds runs the rotation once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(first, shownWinner());
        // Two winners alternate: after 3 seconds the other one shows, and after 6 seconds the
        // first one shows again.
        assertTrue(Arrays.asList("Kang Min", "Yuna Seo").containsAll(Arrays.asList(first, shownWinner())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(first, shownWinner());

        // The renamed first male winner in the servers' data appears only after the refresh button
        // is tapped.
        servers.voteApi.data.getAsJsonObject("winner").getAsJsonObject("winner").getAsJsonArray("male").get(0).getAsJsonObject()
                .getAsJsonObject("CandidateInfo").addProperty("Name", "Jin Ho");
        tabs.findViewById(R.id.btnRefresh).performClick();
        Host.waitUntil("refreshed winners", () -> Host.texts(section(R.id.layoutContainer2)).contains("Jin Ho"));
        // Two requests: one at start and one from the refresh.
        assertEquals(2, servers.requestsTo("/api/candidate/winner").size());
        assertFalse(Host.texts(section(R.id.layoutContainer2)).contains("Kang Min"));

        ((ViewGroup) section(R.id.layoutContainer2).findViewById(R.id.layoutContainer)).getChildAt(0).performClick();
        // Tapping a winner item switches the tab host to tab 1, the vote tab.
        assertEquals(1, tabHost().getCurrentTab());
    }

    @Test
    public void sectionsAreShownOnceWhenTheMainTabIsShownAgain() {
        startToMainTab();
        // Leaving for the vote tab and coming back must not add the sections a second time.
        tabHost().setCurrentTab(1);
        Host.waitUntil("vote tab", () -> true);
        tabHost().setCurrentTab(0);
        Host.waitUntil("main tab again", () -> section(R.id.layoutContainer4) != null && section(R.id.layoutContainer4).getChildCount() > 0);

        for (int id : new int[] {R.id.layoutContainer1, R.id.layoutContainer2, R.id.layoutContainer3, R.id.layoutContainer4}) {
            // Each of the four containers holds exactly one child, and the main tab's child
            // fragment manager holds exactly four fragments.
            assertEquals(1, section(id).getChildCount());
        }
        assertEquals(4, mainTab().getChildFragmentManager().getFragments().size());
    }

    @Test
    public void videosShowTheirDetailsAndOpenThePlayer() {
        startToMainTab();
        ViewGroup vod = section(R.id.layoutContainer3);
        assertTrue(Host.texts(vod).containsAll(Arrays.asList("Blue Night (live)", "Kang Min", "03:35")));
        // the server's image (Volley keeps it in memory once loaded)
        Host.waitUntil("thumbnail", () -> !isImage(vod.findViewById(R.id.imgThumb), R.drawable.img_empty_vod_thumbnail));

        ((View) vod.findViewById(R.id.txtTitle).getParent().getParent()).performClick();
        // Tapping the row (the title's grandparent) starts PlayerActivity, whose nonVideoLayout
        // holds the web view that loads the video page.
        PlayerActivity player = Host.nextStarted(PlayerActivity.class);
        ViewGroup page = player.findViewById(R.id.nonVideoLayout);
        assertEquals("https://vote-api.example:50012/video/1", shadowOf((android.webkit.WebView) page.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void withoutVideosTheVideoSectionHides() {
        // An empty video array in the winner data hides the section's root view: it is GONE, not
        // removed.
        servers.voteApi.data.getAsJsonObject("winner").add("video", new JsonArray());
        startToMainTab();
        assertEquals(View.GONE, section(R.id.layoutContainer3).getChildAt(0).getVisibility());
    }

    @Test
    public void snsTilesOpenTheirLinksAndBlankOrNullLinksNothing() {
        startToMainTab();
        List<String> opened = new ArrayList<>();
        // Each tile is tapped in turn; getNextStartedActivity takes the start off the queue, or
        // gives null when the tap started nothing.
        for (int tile : new int[] {R.id.layoutPage1, R.id.layoutPage2, R.id.layoutPage3, R.id.layoutPage4, R.id.layoutPage5}) {
            tabs.findViewById(tile).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
                opened.add(intent.getStringExtra("url"));
            }
        }
        // Three of the five tiles open the browser, in this order; the other two start no
        // activity.
        assertEquals(Arrays.asList("http://awards.example/sns/facebook", "http://awards.example/sns/twitter",
                "http://awards.example/sns/instagram"), opened);
    }

    /** Adds a section to the main tab the way MainFragment adds its own, and returns its view. */
    private View addSection(Fragment fragment, int container) {
        // commitNow adds the fragment at once, so its view exists when it is returned.
        mainTab().getChildFragmentManager().beginTransaction().add(container, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void aRecreatedMainTabHasItsSectionsOnceAndKeepsDrivingItsWinner() {
        startToMainTab();
        TabsActivity before = tabs;
        tabs.recreate();
        // The lambda reassigns tabs until getInstance returns the recreated activity, so every
        // helper afterwards reads the new screen.
        Host.waitUntil("the main tab again", () -> (tabs = TabsActivity.getInstance()) != before
                && mainTab() != null && mainTab().getView() != null);
        // After the recreate the main tab still has four child fragments, not restored ones plus
        // new ones, and its mfragWinner field is set again.
        assertEquals(4, mainTab().getChildFragmentManager().getFragments().size());
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(mainTab(), "mfragWinner"));
    }

    @Test
    public void noticeFragmentOpensTheHeadlinesNewsPage() {
        startToMainTab();
        // Built from the HeadLine extra of the tabs' start intent and placed in the first
        // container.
        View notice = addSection(NoticeFragment.newInstance(tabs.getIntent().getStringExtra("HeadLine")), R.id.layoutContainer1);
        assertTrue(Host.texts(notice).contains("Final round: vote for your star!"));
        notice.findViewById(R.id.layoutNoticeBar).performClick();
        // newsPage fails unless the tap has selected page 1 of the news tab.
        newsPage(1);
    }

    @Test
    public void top3FragmentShowsEachAwardsTop3AndViewAllSelectsItOnTheVoteTab() {
        // deepCopy leaves the servers' data untouched; only the fragment gets the longer lists.
        JsonObject winners = servers.voteApi.data.getAsJsonObject("winner").deepCopy();
        for (String type : new String[] {"male", "female"}) {
            JsonArray list = winners.getAsJsonObject("winner").getAsJsonArray(type);
            // For male the loop adds ranks 2 and 3, for female only rank 2, so the lists have
            // three and two entries.
            for (int rank = 2; rank <= ("male".equals(type) ? 3 : 2); rank++) { // female has two
                // Each added entry copies the first one and only gets a new name.
                JsonObject entry = list.get(0).getAsJsonObject().deepCopy();
                entry.getAsJsonObject("CandidateInfo").addProperty("Name", type + " No." + rank);
                list.add(entry);
            }
        }
        startToMainTab();
        // The award types come from the CandidateTabType extra the tabs were started with.
        View top3 = addSection(Top3Fragment.newInstance(tabs.getIntent().getStringArrayExtra("CandidateTabType"), winners.toString()), R.id.layoutContainer2);
        assertTrue(Host.texts(top3).containsAll(Arrays.asList("Kang Min", "male No.2", "male No.3")));
        // txtAwards2 switches the list to the second award, female: its two names show and the
        // male No.3 entry is gone.
        top3.findViewById(R.id.txtAwards2).performClick();
        assertTrue(Host.texts(top3).containsAll(Arrays.asList("Yuna Seo", "female No.2")));
        assertFalse(Host.texts(top3).contains("male No.3"));

        // View all opens the vote tab with its pager on item 1, the award selected here.
        top3.findViewById(R.id.btnViewAll).performClick();
        Host.waitUntil("vote tab on the female award", () -> {
            PagerSlidingTabStripFragment pager = (PagerSlidingTabStripFragment) tabs.getSupportFragmentManager().findFragmentByTag("voteViewPager");
            return tabHost().getCurrentTab() == 1 && pager != null && pager.getViewPager() != null && pager.getViewPager().getCurrentItem() == 1;
        });
    }
}
