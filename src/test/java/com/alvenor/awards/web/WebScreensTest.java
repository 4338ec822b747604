/*
 * Robolectric tests check the app's in-app web screens and its video player: which page each
 * top-bar icon opens, with its title, banner and storage permission request; how banners are
 * hidden; how the browser's back and forward buttons follow the history; and how the player shows
 * full-screen video and handles links. The start helper builds a screen from a url and a title
 * extra. assertPage checks the title shown in the custom action bar and the URL last loaded.
 * assertBackWalksTheHistory checks that Back goes back one page before it closes the screen.
 * Screens that the tab host and the player open are taken from Host.nextStarted as running
 * activities of the class asked for.
 */
package com.alvenor.awards.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.browser.WebViewWithoutBannerActivity;
import com.alvenor.awards.news.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app web screens and the video player. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static <T extends Activity> T start(Class<T> type, String url, String title) {
        // The title may be null, as the browser and player tests pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", url).putExtra("title", title);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void assertPage(AppCompatActivity screen, String url, String title) {
        // The title is read from the txtTitle view in the action bar's custom view, and the URL
        // from the WebView shadow's last loadUrl.
        assertEquals(title, ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Back walks a page of history, then closes the screen. */
    private static void assertBackWalksTheHistory(Activity screen, WebView web) {
        // Two entries let the first Back call goBack once and keep the screen open; after that the
        // shadow's history no longer lets it go back, so the second Back finishes the screen.
        shadowOf(web).pushEntryToHistory("http://vote.example/a");
        shadowOf(web).pushEntryToHistory("http://vote.example/b");
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void topBarIconsOpenTheirPagesWithABannerAndTheUploadPagesAskForStorage() {
        Host.servers();
        TabsActivity tabs = Host.startToTabs();
        // One bar view is kept across tab changes; what its icons open depends on the current tab.
        View bar = tabs.getSupportActionBar().getCustomView();

        bar.findViewById(R.id.imgLeftIcon).performClick();
        WebViewActivity guide = Host.nextStarted(WebViewActivity.class);
        assertPage(guide, "http://vote.example/Guide/app", tabs.getString(R.string.title_guide));
        // The guide page asks for READ_EXTERNAL_STORAGE when it opens.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        // The banner opens its page in a separate WebBrowserActivity.
        guide.findViewById(R.id.imgBanner).performClick();
        assertEquals("http://app.example/Movesite", Host.nextStarted(WebBrowserActivity.class).getIntent().getStringExtra("url"));
        assertBackWalksTheHistory(guide, guide.findViewById(R.id.webView));

        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // On tab index 2 the same left icon opens the charge guide, which asks for no permission.
        bar.findViewById(R.id.imgLeftIcon).performClick();
        WebViewActivity chargeGuide = Host.nextStarted(WebViewActivity.class);
        assertPage(chargeGuide, "http://vote.example/Guide/charge", tabs.getString(R.string.title_charge_guide));
        assertNull(shadowOf(chargeGuide).getLastRequestedPermission());

        // The right icon opens the customer center, which asks for storage like the guide.
        bar.findViewById(R.id.imgRightIcon).performClick();
        WebViewActivity customerCenter = Host.nextStarted(WebViewActivity.class);
        assertPage(customerCenter, "http://vote.example/Guide/customer_center", tabs.getString(R.string.title_customer_center));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(customerCenter).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void webViewScreensWithoutBanner() {
        // With the isHiddenBanner extra set to true, the banner view is still in the layout but
        // GONE; no title is passed.
        WebViewActivity hidden = Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://awards.example/Notice").putExtra("isHiddenBanner", true)).setup().get();
        assertEquals(View.GONE, hidden.findViewById(R.id.imgBanner).getVisibility());

        WebViewWithoutBannerActivity screen = start(WebViewWithoutBannerActivity.class, "http://vote.example/Terms", "Terms");
        assertPage(screen, "http://vote.example/Terms", "Terms");
        // This screen's layout has no banner view at all, so the lookup returns null rather than a
        // hidden view.
        assertNull(screen.findViewById(R.id.imgBanner));
        assertBackWalksTheHistory(screen, screen.findViewById(R.id.webView));
    }

    @Test
    public void browserEnablesBackAndForwardAsTheHistoryAllowsAndCloses() {
        WebBrowserActivity browser = start(WebBrowserActivity.class, "http://awards-site.example/Movesite", null);
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("http://awards-site.example/Movesite", shadowOf(web).getLastLoadedUrl());
        // The action bar is GONE; the browser uses its own back, forward and close buttons.
        assertEquals(View.GONE, browser.findViewById(R.id.action_bar_container).getVisibility());

        View back = browser.findViewById(R.id.btnBackward);
        View forward = browser.findViewById(R.id.btnForeward);
        shadowOf(web).pushEntryToHistory("http://awards-site.example/Movesite");
        shadowOf(web).pushEntryToHistory("http://awards-site.example/Vote");
        // The test calls onPageFinished itself, which refreshes the buttons' selected state from
        // the history: back is selected when the WebView can go back, and forward when it can go
        // forward.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://awards-site.example/Vote");
        assertTrue(back.isSelected());
        assertFalse(forward.isSelected());

        // Goes back one page, to Movesite, so the next refresh selects only forward.
        back.performClick();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://awards-site.example/Movesite");
        assertFalse(back.isSelected());
        assertTrue(forward.isSelected());
        forward.performClick();
        // The forward button calls goForward once.
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        browser.findViewById(R.id.btnClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void playerShowsThePagesFullScreenVideoAndBackLeavesItBeforeThePageHistory() {
        PlayerActivity player = start(PlayerActivity.class, "https://vote-api.example:50012/video/1", null);
        ViewGroup page = player.findViewById(R.id.nonVideoLayout);
        ViewGroup video = player.findViewById(R.id.videoLayout);
        // The WebView is the first child of nonVideoLayout and is not looked up by an id.
        WebView web = (WebView) page.getChildAt(0);
        assertEquals("https://vote-api.example:50012/video/1", shadowOf(web).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View videoView = new View(player);
        boolean[] left = new boolean[1];

        // The callback records that the video was left.
        chrome.onShowCustomView(videoView, () -> left[0] = true);
        assertSame(videoView, video.getChildAt(0));
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Showing the video puts its view in videoLayout, hides the page as INVISIBLE and sets the
        // window's FULLSCREEN flag.
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The first Back leaves the video: the callback runs, videoLayout is emptied, the page is
        // shown again and the flag is cleared; only later presses walk the page history.
        player.onBackPressed();
        assertTrue(left[0]);
        assertEquals(0, video.getChildCount());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertBackWalksTheHistory(player, web);
    }

    @Test
    public void playerOpensTvcastLinksInANestedPlayerAndLoadsOtherLinksInPlace() {
        PlayerActivity player = start(PlayerActivity.class, "https://vote-api.example:50012/video/1", null);
        WebView web = (WebView) ((ViewGroup) player.findViewById(R.id.nonVideoLayout)).getChildAt(0);
        // A tvcast link opens a new PlayerActivity with the decoded url, e.g. ".../video/2".
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tvcast://play?url=https%3A%2F%2Fvote-api.example%3A50012%2Fvideo%2F2"));
        assertEquals("https://vote-api.example:50012/video/2", Host.nextStarted(PlayerActivity.class).getIntent().getStringExtra("url"));

        // Any other link also returns true but is loaded in the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://vote-api.example:50012/video/3"));
        assertEquals("https://vote-api.example:50012/video/3", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void playerLeavesAnIntentLinkWithoutDataToThePage() {
        PlayerActivity player = start(PlayerActivity.class, "https://vote-api.example:50012/video/1", null);
        WebView web = (WebView) ((ViewGroup) player.findViewById(R.id.nonVideoLayout)).getChildAt(0);
        // An intent link with an action and no data returns false, so the WebView handles it and
        // nothing is started.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;action=com.example.PLAY;end"));
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
