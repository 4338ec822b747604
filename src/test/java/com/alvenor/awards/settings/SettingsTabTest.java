/*
 * Tests the settings tab of TabsActivity: the auto-login and alarm switches, the login row, and
 * the history, customer center, service terms and version screens. Tests open the tab through
 * AccountHost and tap rows. They then read either the started intent or the screen that came up,
 * and compare it with the stub servers' data and request logs. look reports which drawable
 * resource a view's background came from, so switch state is checked by resource id.
 */
package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.message;
import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.prefs;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

/** The settings tab and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /**
     * Returns the resource id the view's background drawable was created from, read through its
     * Robolectric shadow.
     */
    private static int look(TabsActivity tabs, int id) {
        return shadowOf(tabs.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Takes the next started intent without bringing the screen up, for screens checked only by
     * their intent.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void switchesSlideStoreTheirSettingAndChangeLookAndAutoLoginOffLogsOutOnTheNextStart() {
        TabsActivity tabs = AccountHost.settingsTab();
        // Both switches start on, showing the on background and cursor drawables.
        assertEquals(R.drawable.btn_toggle_background, look(tabs, R.id.slideEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_cursor, look(tabs, R.id.slideHandleEnableAutoLogin));
        tap(tabs, R.id.slideEnableAutoLogin);
        tap(tabs, R.id.slideEnableAlarm);
        // Read with default true, so false proves that each tap stored false.
        assertFalse(prefs().getBoolean("com.alvenor.awards.AutoLogin", true));
        assertFalse(prefs().getBoolean("com.alvenor.awards.EnableAlarm", true));
        assertEquals(R.drawable.btn_toggle_nomal_background, look(tabs, R.id.slideEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_cursor_off, look(tabs, R.id.slideHandleEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_nomal_background, look(tabs, R.id.slideEnableAlarm));
        assertEquals(R.drawable.btn_toggle_cursor_off, look(tabs, R.id.slideHandleEnableAlarm));

        // With auto-login off, logging in and starting the app again leaves no token; after the
        // switch is turned back on, the same steps keep the account.
        Host.loginAs(servers, "fan@awards.example");
        Host.startToTabs();
        assertEquals("", pref("AccessToken"));
        tap(tabs, R.id.slideEnableAutoLogin);
        Host.loginAs(servers, "fan@awards.example");
        Host.startToTabs();
        assertEquals("10001", pref("UserCode"));
    }

    @Test
    public void loginRowShowsLogInOrTheAccountAndOpensLoginOrMyPage() {
        TabsActivity tabs = AccountHost.settingsTab();
        // Logged out, the row shows the login label; logged in, it shows the address with the user
        // code in brackets.
        assertEquals(message("settings_row_content_login"), text(tabs, R.id.txtLoginId));
        tap(tabs, R.id.layoutContentLogin);
        Host.nextStarted(LoginActivity.class);

        tabs = AccountHost.settingsTabLoggedIn(servers);
        assertEquals("fan@awards.example (10001)", text(tabs, R.id.txtLoginId));
        tap(tabs, R.id.layoutContentLogin);
        Host.nextStarted(MyPageActivity.class);
    }

    @Test
    public void historyNeedsALoginAndCustomerCenterOpensItsPage() {
        TabsActivity tabs = AccountHost.settingsTab();
        tap(tabs, R.id.layoutContentHistory);
        // History without a login shows the need-login dialog, and confirming it opens the login
        // screen.
        assertEquals(message("alert_need_login"), Host.dialogMessage());
        AccountHost.confirmDialog();
        Host.nextStarted(LoginActivity.class);
        tap(tabs, R.id.layoutContentCustomerCenter);
        Intent center = nextStarted();
        assertEquals(WebViewActivity.class.getName(), center.getComponent().getClassName());
        // The customer center opens in the web view with this page address and the localized
        // title.
        assertEquals("http://chart.example/Guide/customer_center", center.getStringExtra("url"));
        assertEquals(message("title_customer_center"), center.getStringExtra("title"));
    }

    @Test
    public void historyShowsATabPerKindWithTheEmptyLabelForA204AndMyPointsOnTop() {
        // A usage entry with an empty product name: the name shown comes from the candidate JSON,
        // and the 10 points show as "-10 P".
        JsonObject vote = new JsonObject();
        vote.addProperty("ProductName", "");
        vote.addProperty("Point", "10");
        vote.addProperty("CandidateInfo", "{\"Name\":\"Kang Min\"}");
        servers.voteApi.addHistory(servers.voteApi.user("fan@awards.example"), "use", vote);
        tap(AccountHost.settingsTabLoggedIn(servers), R.id.layoutContentHistory);
        HistoryActivity history = Host.nextStarted(HistoryActivity.class);

        // The user's 120 points show on both tabs once both lists have loaded.
        Host.waitUntil("my points on both tabs", () -> Host.texts(history.getWindow().getDecorView()).stream().filter("120 P"::equals).count() == 2);
        List<String> texts = Host.texts(history.getWindow().getDecorView());
        // The charge tab shows the empty-list label for the server's 204 answer.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Charges", "Usage", "Kang Min", "-10 P", message("account_empty_list"))));
        assertFalse(texts.toString(), texts.contains("0 votes"));
        // The charge history is requested once.
        assertEquals(1, servers.requestsTo("/api/user/history/charge").size());
    }

    @Test
    public void serviceTermsShowTheServersTermsAskedAsNotTheLoginScreen() {
        tap(AccountHost.settingsTab(), R.id.layoutContentServiceTerms);
        ServiceTermsActivity terms = Host.nextStarted(ServiceTermsActivity.class);
        Host.waitUntil("terms", () -> text(terms, R.id.txtPrivacyPolicy).contains("We keep your e-mail"));
        // Opened from settings, the terms are requested with IsLoginScreen "N".
        assertEquals("N", servers.requestsTo("/api/user/terms").get(0).params.get("IsLoginScreen"));
    }

    @Test
    public void versionInfoSaysLatestOrOpensTheStorePage() {
        tap(AccountHost.settingsTab(), R.id.layoutContentVersionInfo);
        VersionInfoActivity version = Host.nextStarted(VersionInfoActivity.class);
        Host.waitUntil("versions", () -> "Latest version: 1.0.0".equals(text(version, R.id.txtVersionServer)));
        // The installed version equals the server's 1.0.0, so tapping update only says the app is
        // up to date.
        assertEquals("Installed version: 1.0.0", text(version, R.id.txtVersionLocal));
        tap(version, R.id.btnVersionUpdate);
        assertEquals(message("alert_already_latest_version"), Host.dialogMessage());

        // Raising the server's Android version to 1.0.1 and reloading makes the update button
        // offer the store page.
        servers.voteApi.config().getAsJsonObject("Version").addProperty("Version_Android", "1.0.1");
        version.connectVersion();
        Host.waitUntil("new version", () -> "Latest version: 1.0.1".equals(text(version, R.id.txtVersionServer)));
        tap(version, R.id.btnVersionUpdate);
        assertEquals("A new version is out. Please update the app.", Host.dialogMessage());
        AccountHost.confirmDialog();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a view intent whose address ends in the app's package id.
        assertTrue(store.getDataString().endsWith("details?id=com.alvenor.awards"));
    }
}
