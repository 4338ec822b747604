/*
 * Checks the free-charge hub fragment: which buttons the server config switches on, and how tall
 * their grid is. It also checks the gates a tap passes in turn (login, a valid user code, phone
 * auth) and the Play Services and locale checks on valtalio buttons. The remaining tests cover the
 * web pages the banner and page buttons open, and the charge fragment's pager holding the hub.
 * Tests open the hub through ChargeTab and read the dialog or started activity after each tap.
 */
package com.alvenor.awards.charge;

import static com.alvenor.awards.charge.ChargeFreeFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.settings.LoginActivity;
import com.alvenor.awards.settings.PhoneAuthActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ChargeFreeTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /**
     * Captured when the test object is built, before a test changes the default locale, so the
     * After method can restore it for the tests that follow.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Writes one string preference under the app's key prefix, committed at once so the next tap
     * reads it.
     */
    private static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.alvenor.awards." + key, value).commit();
    }

    /**
     * Taps a button of the given type and requires the dialog on screen to show the given string.
     */
    private static void tapExpecting(ChargeFreeFragment hub, int type, int message) {
        ChargeTab.tap(hub, type);
        assertEquals(hub.getString(message), Host.dialogMessage());
    }

    private static String loaded(android.app.Activity activity) {
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * The class of the next activity the app asked to start; each call takes that start off the
     * queue.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubShowsMyPointsAndTheSwitchedOnButtonsInOrderInAGridTallEnoughForAll() {
        ChargeTab.login(servers);
        JsonObject buttons = servers.voteApi.data.getAsJsonObject("chargeButton");
        // Sets some button switches to "N", "n" and "y" and drops one key; the expected list below
        // is what the hub must show for this config.
        buttons.addProperty("Simple_Android", "N");
        buttons.addProperty("Video_Android", "n");
        buttons.addProperty("Gift_Android", "y");
        buttons.remove("Fanpoint_Android");

        ChargeFreeFragment hub = ChargeTab.open();
        Host.waitUntil("my points", () -> "120 P".equals(ChargeTab.points(hub.getView())));
        GridView grid = ChargeTab.grid(hub);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            types.add(((GridButtonAdapter.GridButtonColumn) grid.getAdapter().getItem(i)).iType);
        }
        assertEquals(Arrays.asList(FREE_TYPE_SPECIAL, FREE_TYPE_ATTENDANCE, FREE_TYPE_MISSION, FREE_TYPE_BONUS, FREE_TYPE_FANDOM,
                FREE_TYPE_OK_CASHBAG, FREE_TYPE_OK_CASHBAG_GIFT, FREE_TYPE_CARD_POINT, FREE_TYPE_INAPP, FREE_TYPE_DONATE), types);
        // Measures one cell without constraints to get a row's height.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.measure(0, 0);
        int gaps = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4 * 16, hub.getResources().getDisplayMetrics());
        // Worked: ten buttons fill five rows, so the expected height is five cell heights plus
        // four 16dp gaps.
        assertEquals(cell.getMeasuredHeight() * 5 + gaps, grid.getLayoutParams().height);
    }

    @Test
    public void tapsPassLoginUserCodeAndPhoneGatesInOrder() {
        ChargeFreeFragment hub = ChargeTab.open();
        // Logged out, the hub shows 0 P; the donate tap asks for login, and confirming it starts
        // LoginActivity.
        assertEquals("0 P", ChargeTab.points(hub.getView()));
        tapExpecting(hub, FREE_TYPE_DONATE, R.string.alert_need_login);
        ChargeTab.confirm();
        assertEquals(LoginActivity.class.getName(), started());

        ChargeTab.login(servers);
        // A four-digit user code fails the user-info gate, and confirming that alert switches the
        // tab host to tab 4.
        pref("UserCode", "1000");
        tapExpecting(hub, FREE_TYPE_DONATE, R.string.alert_need_user_info);
        ChargeTab.confirm();
        FragmentTabHost tabs = hub.getActivity().findViewById(android.R.id.tabhost);
        assertEquals(4, tabs.getCurrentTab());

        tabs.setCurrentTab(2);
        // After switching back to tab 2, the hub's view and grid adapter must exist again before
        // the next tap.
        Host.waitUntil("hub back", () -> hub.getView() != null && ChargeTab.grid(hub).getAdapter() != null);
        // With login and user code passing, phone auth "N" is the next gate, and confirming it
        // leads to PhoneAuthActivity.
        pref("IsPhoneNumberAuth", "N");
        tapExpecting(hub, FREE_TYPE_DONATE, R.string.alert_need_phone_auth);
        ChargeTab.confirm();
        assertEquals(PhoneAuthActivity.class.getName(), started());
    }

    @Test
    public void valtalioButtonsNeedPlayServices() {
        ChargeTab.login(servers);
        // Without installPlayServices, a tap on the special button ends at the Google Play alert.
        tapExpecting(ChargeTab.open(), FREE_TYPE_SPECIAL, R.string.alert_need_google_play);
    }

    @Test
    public void valtalioButtonsNeedKoreanAndAttendanceAKoreanPhone() throws Exception {
        ChargeTab.installPlayServices();
        ChargeTab.login(servers);
        // With Play Services and login in place, a US locale makes both the special and the
        // attendance buttons unavailable.
        Locale.setDefault(Locale.US);
        ChargeFreeFragment hub = ChargeTab.open();
        tapExpecting(hub, FREE_TYPE_SPECIAL, R.string.alert_unavailable_feature);
        tapExpecting(hub, FREE_TYPE_ATTENDANCE, R.string.alert_unavailable_feature);
        // A Korean locale with phone country "1" still stops attendance, this time with the
        // not-Korea-language message.
        pref("PhoneNumberCountry", "1");
        Locale.setDefault(Locale.KOREA);
        tapExpecting(hub, FREE_TYPE_ATTENDANCE, R.string.alert_not_korea_language);
    }

    @Test
    public void bannerAndWebChargePagesOpenTheirPages() {
        ChargeTab.login(servers);
        ChargeFreeFragment hub = ChargeTab.open();
        hub.getView().findViewById(R.id.btnBanner).performClick();
        assertEquals("http://charge.example/Movesite", loaded(Host.nextStarted(WebBrowserActivity.class)));

        // Each row holds a button type, the URL the web view must load, and the expected
        // visibility of its banner image.
        Object[][] pages = {{FREE_TYPE_CARD_POINT, "http://charge.example/paycube/card_pay", View.VISIBLE},
                {FREE_TYPE_FANDOM, "http://charge.example/Freecharge/fandom", View.VISIBLE},
                {FREE_TYPE_OK_CASHBAG, "http://charge.example/paycube/ocb_pay", View.GONE}};
        for (Object[] page : pages) {
            ChargeTab.tap(hub, (Integer) page[0]);
            WebViewActivity web = Host.nextStarted(WebViewActivity.class);
            assertEquals(page[1], loaded(web));
            assertEquals(page[2], web.findViewById(R.id.imgBanner).getVisibility());
        }
        // The cashbag gift button opens the browser activity instead of the web view screen.
        ChargeTab.tap(hub, FREE_TYPE_OK_CASHBAG_GIFT);
        assertEquals("https://m.okcashbag.com/event/online/appInstall/welcome/appInstallMis.mocb",
                loaded(Host.nextStarted(WebBrowserActivity.class)));
    }

    @Test
    public void chargeFragmentPagesTheHubWithMyPoints() {
        ChargeTab.login(servers);
        TabsActivity tabs = Host.startToTabs();
        // Adds the charge fragment over the content and commits it at once, so its pager fragment
        // can be looked up by tag.
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChargeFragment(), "charge").commitNow();
        Host.waitUntil("hub in the pager", () -> {
            android.support.v4.app.Fragment pager = tabs.getSupportFragmentManager().findFragmentByTag("chargeViewPager");
            // A pager that is not there yet counts as having no fragments, so the wait keeps
            // polling.
            for (android.support.v4.app.Fragment f : pager == null ? new ArrayList<android.support.v4.app.Fragment>() : pager.getChildFragmentManager().getFragments()) {
                if (f instanceof ChargeFreeFragment && f.getView() != null && "120 P".equals(ChargeTab.points(f.getView()))) {
                    return true;
                }
            }
            return false;
        });
        // At least two user lookups must reach the server during this run.
        assertTrue(servers.requestsTo("/api/user/me").size() >= 2);
    }
}
