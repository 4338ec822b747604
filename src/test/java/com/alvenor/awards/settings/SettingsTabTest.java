package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.prefs;
import static com.alvenor.awards.settings.AccountHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    private static int look(TabsActivity tabs, int id) {
        return shadowOf(tabs.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void switchesSlideStoreTheirSettingAndChangeLookAndAutoLoginOffLogsOutOnTheNextStart() {
        TabsActivity tabs = AccountHost.settingsTab();
        assertEquals(R.drawable.btn_toggle_background, look(tabs, R.id.slideEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_cursor, look(tabs, R.id.slideHandleEnableAutoLogin));
        tap(tabs, R.id.slideEnableAutoLogin);
        tap(tabs, R.id.slideEnableAlarm);
        assertFalse(prefs().getBoolean("com.alvenor.awards.AutoLogin", true));
        assertFalse(prefs().getBoolean("com.alvenor.awards.EnableAlarm", true));
        assertEquals(R.drawable.btn_toggle_nomal_background, look(tabs, R.id.slideEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_cursor_off, look(tabs, R.id.slideHandleEnableAutoLogin));
        assertEquals(R.drawable.btn_toggle_nomal_background, look(tabs, R.id.slideEnableAlarm));
        assertEquals(R.drawable.btn_toggle_cursor_off, look(tabs, R.id.slideHandleEnableAlarm));

        Host.loginAs(servers, "fan@awards.example");
        Host.startToTabs();
        assertEquals("", pref("AccessToken"));
        assertEquals("", pref("UserCode"));

        tap(tabs, R.id.slideEnableAutoLogin);
        assertTrue(prefs().getBoolean("com.alvenor.awards.AutoLogin", false));
        Host.loginAs(servers, "fan@awards.example");
        Host.startToTabs();
        assertEquals("10001", pref("UserCode"));
    }

    @Test
    public void loginRowShowsLogInAndOpensLoginWhenLoggedOut() {
        TabsActivity tabs = AccountHost.settingsTab();
        assertEquals(tabs.getString(R.string.settings_row_content_login), ((TextView) tabs.findViewById(R.id.txtLoginId)).getText().toString());
        tap(tabs, R.id.layoutContentLogin);
        Host.nextStarted(LoginActivity.class);
    }

    @Test
    public void loginRowShowsTheEmailAndUserCodeAndOpensMyPageWhenLoggedIn() {
        TabsActivity tabs = AccountHost.settingsTabLoggedIn(servers);
        assertEquals("fan@awards.example (10001)", ((TextView) tabs.findViewById(R.id.txtLoginId)).getText().toString());
        tap(tabs, R.id.layoutContentLogin);
        Host.nextStarted(MyPageActivity.class);
    }

    @Test
    public void historyNeedsALoginAndTheOtherRowsOpenTheirScreens() {
        TabsActivity tabs = AccountHost.settingsTab();
        tap(tabs, R.id.layoutContentHistory);
        assertEquals(tabs.getString(R.string.alert_need_login), Host.dialogMessage());
        AccountHost.confirmDialog();
        Host.nextStarted(LoginActivity.class);

        tap(tabs, R.id.layoutContentCustomerCenter);
        Intent center = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), center.getComponent().getClassName());
        assertEquals("http://chart.example/Guide/customer_center", center.getStringExtra("url"));
        assertEquals(tabs.getString(R.string.title_customer_center), center.getStringExtra("title"));
        tap(tabs, R.id.layoutContentServiceTerms);
        Host.nextStarted(ServiceTermsActivity.class);
        tap(tabs, R.id.layoutContentVersionInfo);
        Host.nextStarted(VersionInfoActivity.class);

        Host.loginAs(servers, "fan@awards.example");
        tap(tabs, R.id.layoutContentHistory);
        Host.nextStarted(HistoryActivity.class);
    }
}
