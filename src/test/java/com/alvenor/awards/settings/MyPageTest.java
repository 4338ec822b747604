/*
 * Tests the my page screen of a logged-in e-mail account: what it shows from the cached account,
 * changing the password, logging out and deleting the account. Each test opens the page through
 * settingsTabLoggedIn, which signs in against the stub servers. It then asserts on views, on
 * preferences under the com.alvenor.awards. prefix, on toasts and on the stub user record. The
 * withdraw test replays the deleted account's token to check that the app expires the login and
 * returns to the tabs screen.
 */
package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.message;
import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.prefs;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.text;
import static com.alvenor.awards.settings.AccountHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MyPageTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /**
     * The login row of a logged-in settings tab opens my page instead of the login screen.
     */
    private MyPageActivity myPage() {
        tap(AccountHost.settingsTabLoggedIn(servers), R.id.layoutContentLogin);
        return Host.nextStarted(MyPageActivity.class);
    }

    @Test
    public void myPageShowsTheCachedAccountAndOffersThePasswordOnlyToEmailAccounts() {
        MyPageActivity page = myPage();
        // Every value comes from the account cached at login: address, user code, login type, and
        // the verified phone with its country.
        assertEquals("fan@awards.example", text(page, R.id.txtMyPageEmail));
        assertEquals("10001", text(page, R.id.txtMyPageUserCode));
        assertEquals("email", text(page, R.id.txtMyPageLoginType));
        assertEquals("Verified 1012345678 (KR)", text(page, R.id.txtMyPagePhone));
        // A verified phone hides the phone check button, and an e-mail account gets the
        // change-password button.
        assertEquals(View.GONE, page.findViewById(R.id.btnMyPagePhoneAuth).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnMyPageChangePassword).getVisibility());

        // An external type of "google" makes this a social account; a freshly built page shows
        // that type and hides the password change.
        prefs().edit().putString("com.alvenor.awards.ExternalType", "google").commit();
        MyPageActivity social = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        assertEquals("google", text(social, R.id.txtMyPageLoginType));
        assertEquals(View.GONE, social.findViewById(R.id.btnMyPageChangePassword).getVisibility());
    }

    @Test
    public void changePasswordChecksInOrderNeedsTheOldPasswordAndThenChangesIt() {
        tap(myPage(), R.id.btnMyPageChangePassword);
        ChangePasswordActivity change = Host.nextStarted(ChangePasswordActivity.class);
        // Each row holds current, new, confirm and the expected key; "secre" has five characters
        // and "abc1234" seven, so both length checks want six, and the match check comes last.
        String[][] cases = {{"secre", "abc123", "abc123", "alert_current_password_not_length_6"},
                {"secret", "abc1234", "abc1234", "alert_new_password_not_length_6"}, {"secret", "abc123", "abc124", "alert_password_not_match"}};
        for (String[] c : cases) {
            type(change, R.id.edtCurrentPassword, c[0]);
            type(change, R.id.edtChangePassword, c[1]);
            type(change, R.id.edtChangePasswordOK, c[2]);
            tap(change, R.id.btnChangePasswordCommit);
            assertEquals(message(c[3]), Host.dialogMessage());
        }
        type(change, R.id.edtCurrentPassword, "wrong1");
        // The new field still holds "abc123" from the last case, so fixing the confirm field makes
        // the pair match.
        type(change, R.id.edtChangePasswordOK, "abc123");
        tap(change, R.id.btnChangePasswordCommit);
        // A wrong current password passes the local checks; the server rejects it and the screen
        // stays open.
        AccountHost.waitForDialog("The current password is wrong.");
        assertFalse(change.isFinishing());

        type(change, R.id.edtCurrentPassword, "secret");
        tap(change, R.id.btnChangePasswordCommit);
        Host.waitUntil("changed", change::isFinishing);
        assertEquals("Your password was changed.", ShadowToast.getTextOfLatestToast());
        // The stub server now holds the new password.
        assertEquals("abc123", servers.voteApi.user("fan@awards.example").get("Password").getAsString());
    }

    @Test
    public void logoutClearsTheLoginButKeepsSettingsImagesAndPurchases() {
        MyPageActivity page = myPage();
        // Sets a switch, an intro image URL and a purchase payload before logout, so the test can
        // check which keys logout leaves alone.
        prefs().edit().putBoolean("com.alvenor.awards.AutoLogin", false).putString("com.alvenor.awards.IntroImageUrl", "i.png")
                .putString("com.alvenor.awards.PaymentPayLoad0", "payload").commit();
        tap(page, R.id.btnMyPageLogout);

        assertTrue(page.isFinishing());
        // Each login key must be removed, not just blanked.
        for (String key : new String[] {"AccessToken", "UserCode", "UserEmailAddress", "ExternalType", "PhoneNumber",
                "PhoneNumberCountry", "CountryCodeString", "IsPhoneNumberAuth"}) {
            assertFalse(key, prefs().contains("com.alvenor.awards." + key));
        }
        // Read with default true, so false proves the AutoLogin value survived logout.
        assertFalse(prefs().getBoolean("com.alvenor.awards.AutoLogin", true));
        assertEquals("i.png", pref("IntroImageUrl"));
        assertEquals("payload", pref("PaymentPayLoad0"));
        assertEquals(message("account_logout_done"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawDeletesTheAccountAndLogsOutThenTheOldTokenAnswers410AndTheAppLogsOut() {
        MyPageActivity page = myPage();
        // The token is kept so it can be sent again after the account is deleted.
        String token = pref("AccessToken");
        tap(page, R.id.txtMyPageWithdraw);
        assertEquals(message("account_alert_withdraw_confirm"), Host.dialogMessage());
        // Deletion runs only after the confirm dialog is accepted.
        AccountHost.confirmDialog();
        Host.waitUntil("withdrawn", page::isFinishing);
        assertNull(servers.voteApi.user("fan@awards.example"));
        assertEquals("", pref("AccessToken"));
        assertEquals("Your account was deleted.", ShadowToast.getTextOfLatestToast());

        // The old token, as a screen that still held it would send it.
        prefs().edit().putString("com.alvenor.awards.AccessToken", token).putString("com.alvenor.awards.UserCode", "10001").commit();
        // Building the history screen sends a request with the deleted account's token.
        Robolectric.buildActivity(HistoryActivity.class).setup();
        AccountHost.waitForDialog("Your login has expired. Please log in again.");
        AccountHost.confirmDialog();
        // Accepting the expiry dialog starts the tabs screen with clear-top and single-top, so an
        // existing tabs screen is brought forward, and the token and user code are blanked.
        Intent tabs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tabs.getFlags());
        assertEquals("", pref("AccessToken"));
        assertEquals("", pref("UserCode"));
    }
}
