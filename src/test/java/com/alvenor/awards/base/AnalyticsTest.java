/*
 * Checks that opening a screen logs one "Activitys" analytics event naming it. The launch logs
 * only the intro. Signing in and opening my page from the settings tab adds MyPageActivity after
 * it.
 */
package com.alvenor.awards.base;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentTabHost;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.settings.MyPageActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Collects the screen names of every logged event in order, and fails if any event has another
     * name or a Locale other than en_US.
     */
    private static List<String> screensLogged() {
        List<String> screens = new ArrayList<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getLoggedEvents()) {
            assertEquals("Activitys", event.getName());
            assertEquals("en_US", event.getParams().getString("Locale"));
            screens.add(event.getParams().getString("ActivityName"));
        }
        return screens;
    }

    @Test
    public void eachScreenThatCallsItLogsOnOpen() {
        StubServers servers = Host.servers();
        // Clears events left from earlier tests, so the lists below start from this test's launch.
        FirebaseAnalytics.clearLoggedEvents();

        TabsActivity tabs = Host.startToTabs();
        assertEquals(Arrays.asList("IntroActivity"), screensLogged());

        // Signs in as the first user the server lists, then switches to tab 4 and waits until its
        // login row exists before clicking it.
        Host.loginAs(servers, servers.voteApi.users().get(0).getAsJsonObject().get("Mail").getAsString());
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        Host.waitUntil("settings tab", () -> tabs.findViewById(R.id.layoutContentLogin) != null);
        tabs.findViewById(R.id.layoutContentLogin).performClick();
        Host.nextStarted(MyPageActivity.class);
        assertEquals(Arrays.asList("IntroActivity", "MyPageActivity"), screensLogged());
    }
}
