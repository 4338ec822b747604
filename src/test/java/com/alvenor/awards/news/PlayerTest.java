package com.alvenor.awards.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alvenor.awards.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video player as VODFragment and tvcast: links start it, with the video's URL. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerActivity player;
    private ViewGroup page;
    private ViewGroup video;
    private WebView web;

    @Before
    public void startPlayer() {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("url", "https://vote-api.example:50012/video/1");
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        page = player.findViewById(R.id.nonVideoLayout);
        video = player.findViewById(R.id.videoLayout);
        web = (WebView) page.getChildAt(0);
    }

    private boolean fullScreen() {
        return (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void fullScreenVideoComesAndGoesAndBackLeavesItBeforeThePageHistory() {
        assertEquals("https://vote-api.example:50012/video/1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://vote-api.example:50012/video/1");
        shadowOf(web).pushEntryToHistory("https://vote-api.example:50012/video/2");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View videoView = new View(player);
        boolean[] left = new boolean[1];

        chrome.onShowCustomView(videoView, () -> left[0] = true);
        assertSame(videoView, video.getChildAt(0));
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertTrue(fullScreen());

        player.onBackPressed();
        assertTrue(left[0]);
        assertEquals(0, video.getChildCount());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(fullScreen());
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        player.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void tvcastLinksOpenANestedPlayerAndOtherLinksLoadInPlace() {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tvcast://play?url=https%3A%2F%2Fvote-api.example%3A50012%2Fvideo%2F2"));
        Intent nested = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), nested.getComponent().getClassName());
        assertEquals("https://vote-api.example:50012/video/2", nested.getStringExtra("url"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://vote-api.example:50012/video/3"));
        assertEquals("https://vote-api.example:50012/video/3", shadowOf(web).getLastLoadedUrl());
    }
}
