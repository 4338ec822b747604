package com.alvenor.awards.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.browser.WebViewWithoutBannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app web screens: the top bar's pages in WebViewActivity, WebBrowserActivity, WebViewWithoutBannerActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static void assertPage(AppCompatActivity screen, String url, String title) {
        assertEquals(title, ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Back walks two pages of history, then closes the screen. */
    private static void assertBackWalksTheHistory(Activity screen) {
        WebView web = screen.findViewById(R.id.webView);
        shadowOf(web).pushEntryToHistory("http://vote.example/a");
        shadowOf(web).pushEntryToHistory("http://vote.example/b");
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void topBarIconsOpenTheirPagesAndTheGuidePagesAskForStorage() {
        Host.servers();
        TabsActivity tabs = Host.startToTabs();
        View bar = tabs.getSupportActionBar().getCustomView();

        bar.findViewById(R.id.imgLeftIcon).performClick();
        WebViewActivity guide = Host.nextStarted(WebViewActivity.class);
        assertPage(guide, "http://vote.example/Guide/app", tabs.getString(R.string.title_guide));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);

        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        bar.findViewById(R.id.imgLeftIcon).performClick();
        WebViewActivity chargeGuide = Host.nextStarted(WebViewActivity.class);
        assertPage(chargeGuide, "http://vote.example/Guide/charge", tabs.getString(R.string.title_charge_guide));
        assertNull(shadowOf(chargeGuide).getLastRequestedPermission());

        bar.findViewById(R.id.imgRightIcon).performClick();
        WebViewActivity customerCenter = Host.nextStarted(WebViewActivity.class);
        assertPage(customerCenter, "http://vote.example/Guide/customer_center", tabs.getString(R.string.title_customer_center));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(customerCenter).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void webViewActivityShowsOrHidesItsBannerWhichOpensTheBrowserAndBackWalksTheHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Notice").putExtra("url", "http://awards.example/Notice");
        WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertPage(shown, "http://awards.example/Notice", "Notice");
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imgBanner).getVisibility());
        shown.findViewById(R.id.imgBanner).performClick();
        assertEquals("http://app.example/Movesite", Host.nextStarted(WebBrowserActivity.class).getIntent().getStringExtra("url"));
        assertBackWalksTheHistory(shown);

        WebViewActivity hidden = Robolectric.buildActivity(WebViewActivity.class, intent.putExtra("isHiddenBanner", true)).setup().get();
        assertEquals(View.GONE, hidden.findViewById(R.id.imgBanner).getVisibility());
    }

    @Test
    public void browserEnablesBackAndForwardAsTheHistoryAllowsAndCloses() {
        Host.servers();
        TabsActivity tabs = Host.startToTabs();
        Host.waitUntil("home image", () -> tabs.findViewById(R.id.imgHome) != null);
        tabs.findViewById(R.id.imgHome).performClick();
        WebBrowserActivity browser = Host.nextStarted(WebBrowserActivity.class);
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("http://awards-site.example/Movesite", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.action_bar_container).getVisibility());

        View back = browser.findViewById(R.id.btnBackward);
        View forward = browser.findViewById(R.id.btnForeward);
        shadowOf(web).pushEntryToHistory("http://awards-site.example/Movesite");
        shadowOf(web).pushEntryToHistory("http://awards-site.example/Vote");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://awards-site.example/Vote");
        assertTrue(back.isSelected());
        assertFalse(forward.isSelected());

        back.performClick();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://awards-site.example/Movesite");
        assertFalse(back.isSelected());
        assertTrue(forward.isSelected());
        forward.performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        browser.findViewById(R.id.btnClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void webViewWithoutBannerActivityWorksWithItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewWithoutBannerActivity.class)
                .putExtra("title", "Terms").putExtra("url", "http://vote.example/Terms");
        WebViewWithoutBannerActivity screen = Robolectric.buildActivity(WebViewWithoutBannerActivity.class, intent).setup().get();
        assertPage(screen, "http://vote.example/Terms", "Terms");
        assertNull(screen.findViewById(R.id.imgBanner));
        assertBackWalksTheHistory(screen);
    }
}
