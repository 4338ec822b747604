/*
 * Drives the e-mail account screens under Robolectric against the stub servers: logging in from
 * the settings tab, recovering a password, and signing up through the terms, a mail code and a
 * password. Each test taps and types through the AccountHost helpers and waits on Host for
 * asynchronous results. It then checks the cached preferences, the dialogs and toasts, and the
 * requests and user records that the stub vote API holds. The sign-up tests share requestMailCode,
 * which hands back both the code screen and the code the server sent.
 */
package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.message;
import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.text;
import static com.alvenor.awards.settings.AccountHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.vote.VoteDetailActivity;
import com.alvenor.awards.vote.VoteHost;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    /**
     * The sign-up flow types only the local part "newfan", so the sent code and the new user
     * record are looked up by this full address.
     */
    private static final String MAIL = "newfan@awards.example";
    private StubServers servers;

    @Before
    public void startServers() {
        // Fetched before each test, because every test reads request logs and user records from
        // these servers and changes their data.
        servers = Host.servers();
    }

    /**
     * Taps the login row of a logged-out settings tab and returns the LoginActivity that the tap
     * starts.
     */
    private LoginActivity openLogin() {
        tap(AccountHost.settingsTab(), R.id.layoutContentLogin);
        return Host.nextStarted(LoginActivity.class);
    }

    /**
     * Types the address and the password, then taps the e-mail login button; the app's local
     * checks run on exactly these two values.
     */
    private void login(LoginActivity login, String mail, String password) {
        type(login, R.id.edtEmail, mail);
        type(login, R.id.edtPassword, password);
        tap(login, R.id.btnLoginEmail);
    }

    /**
     * Returns the login screen, not what the tap starts; callers pick that up themselves, either
     * the terms screen or a refusal dialog.
     */
    private LoginActivity signUpFromLogin() {
        LoginActivity login = openLogin();
        tap(login, R.id.txtSignUpEmail);
        return login;
    }

    @Test
    public void loginFromTheSettingsTabStoresTheTokenCachesTheAccountAndSendsTheMessagingToken() {
        LoginActivity login = openLogin();
        login(login, "fan@awards.example", "secret");

        // Login runs asynchronously, so the test waits for the login screen to finish before
        // reading the preferences it writes.
        Host.waitUntil("login finished", login::isFinishing);
        JsonObject user = servers.voteApi.user("fan@awards.example");
        // The cached token must match the token the stub server holds for this user; "Y" means the
        // phone is already verified, so no phone check follows.
        assertEquals(user.get("AccessToken").getAsString(), pref("AccessToken"));
        assertEquals("10001", pref("UserCode"));
        assertEquals("Y", pref("IsPhoneNumberAuth"));
        // One request to the account endpoint shows that the login loads the account once after
        // receiving the token.
        assertEquals(1, servers.requestsTo("/api/user/me").size());
        // The instance-ID stand-in's token reached the server as RegID (push messages).
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("RegID").getAsString());
    }

    @Test
    public void loginChecksComeInOrderAWrongPasswordShowsTheServerMessageAndAnUnverifiedPhoneIsCheckedNext() {
        LoginActivity login = openLogin();
        // Each row holds an address, a password and the expected message key, in the app's order:
        // empty address, malformed address, empty password, length. "secret1" has seven characters
        // and still fails, so the rule is exactly six.
        String[][] cases = {{"", "secret", "alert_email_empty"}, {"fan@", "secret", "alert_email_invalid"},
                {"fan@awards.example", "", "alert_password_empty"}, {"fan@awards.example", "secret1", "alert_password_not_length_6"}};
        for (String[] c : cases) {
            login(login, c[0], c[1]);
            // No wait is needed, because these checks run locally before any request.
            assertEquals(message(c[2]), Host.dialogMessage());
        }
        // A wrong six-character password passes the local checks, so the server's own message is
        // shown and no token is stored.
        login(login, "fan@awards.example", "secre7");
        AccountHost.waitForDialog("The e-mail address or the password is wrong.");
        assertEquals("", pref("AccessToken"));

        // With the phone marked unverified on the server, a correct login opens the phone check
        // and closes the login screen.
        servers.voteApi.user("fan@awards.example").addProperty("IsPhoneAuth", "N");
        login(login, "fan@awards.example", "secret");
        Host.nextStarted(PhoneAuthActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void findPasswordMailsANewPasswordThatLogsIn() {
        tap(openLogin(), R.id.txtFindPassword);
        FindPasswordActivity find = Host.nextStarted(FindPasswordActivity.class);
        type(find, R.id.edtEmail, "nobody@awards.example");
        tap(find, R.id.btnFindPassword);
        // An unknown address gets the server's message and the screen stays open, so the same
        // screen can retry with a known address.
        AccountHost.waitForDialog("No account uses this e-mail address.");
        type(find, R.id.edtEmail, "fan@awards.example");
        tap(find, R.id.btnFindPassword);
        // The screen closes only after the server accepts the request.
        Host.waitUntil("sent", find::isFinishing);

        LoginActivity login = openLogin();
        // sentCode reads the new password the stub server mailed, and logging in with it shows
        // that the server replaced the old one.
        login(login, "fan@awards.example", AccountHost.sentCode(servers, "fan@awards.example"));
        Host.waitUntil("login finished", login::isFinishing);
    }

    /** Sign-up: agrees to the terms, then asks for a mail code: the e-mail code screen and the code sent. */
    private EmailAuthActivity requestMailCode(String[] code) {
        // Sign-up starts from the login screen's link, which opens the terms screen.
        LoginActivity login = signUpFromLogin();
        UserAgreeActivity agree = Host.nextStarted(UserAgreeActivity.class);
        assertEquals("Terms of use\n\nVotes are counted once a day per award.", text(agree, R.id.txtTermsUse).trim());
        tap(agree, R.id.layoutAllAgree);
        // Hands the terms screen's result back to the login screen, which then closes and opens
        // the mail code screen.
        AccountHost.returnResult(login, agree);
        assertTrue(login.isFinishing());
        EmailAuthActivity auth = Host.nextStarted(EmailAuthActivity.class);
        // The request waits until both server mail domains have loaded into the spinner, since
        // "newfan" is only the local part of MAIL.
        Host.waitUntil("mail domains", () -> ((Spinner) auth.findViewById(R.id.spnWhiteAddress)).getCount() == 2);
        type(auth, R.id.edtEmailAddress, "newfan");
        tap(auth, R.id.btnEmailAuthRequest);
        // The array works as an out parameter, so the caller gets the screen as the return value
        // and the code the stub server recorded for MAIL.
        code[0] = AccountHost.sentCode(servers, MAIL);
        Host.waitUntil("code sent", () -> ("We sent a verification code to " + MAIL + ".").equals(ShadowToast.getTextOfLatestToast()));
        return auth;
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for every vote row
    public void signUpGoesThroughTermsAndTheMailCodeThenLogsInAndAsksForThePhone() {
        // A one-element array that requestMailCode fills with the sent code.
        String[] code = new String[1];
        EmailAuthActivity auth = requestMailCode(code);
        type(auth, R.id.edtAuthCode, code[0]);
        tap(auth, R.id.btnEmailAuthCommit);
        SignUpActivity signUp = Host.nextStarted(SignUpActivity.class);
        // The sign-up screen opens with the confirmed address already filled in.
        assertEquals(MAIL, text(signUp, R.id.edtEmail));
        type(signUp, R.id.edtPassword, "abc123");
        type(signUp, R.id.edtConfirmPassword, "abc123");
        tap(signUp, R.id.btnSignUpEmail);

        // A new account has no verified phone, so sign-up ends on the phone check and caches "N".
        Host.nextStarted(PhoneAuthActivity.class);
        assertTrue(signUp.isFinishing());
        JsonObject user = servers.voteApi.user(MAIL);
        assertEquals(user.get("AccessToken").getAsString(), pref("AccessToken"));
        assertEquals(user.get("UserCode").getAsString(), pref("UserCode"));
        assertEquals("N", pref("IsPhoneNumberAuth"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("RegID").getAsString());
        // Terms opened from the login flow are requested with IsLoginScreen "Y"; the settings tab
        // asks with "N".
        assertEquals("Y", servers.requestsTo("/api/user/terms").get(0).params.get("IsLoginScreen"));

        // Its phone checked (PhoneAuthTest), the new account has no points but the day's votes of the award, and votes.
        user.addProperty("IsPhoneAuth", "Y");
        // Opens award 2 from the tabs screen, then checks points and votes before and after one
        // vote.
        VoteDetailActivity detail = VoteHost.openDetail(TabsActivity.getInstance(), 2);
        // The new account starts at 0 points with 2 votes; one vote leaves 1 and adds one usage
        // entry to the server history.
        VoteHost.waitForMine(detail, "0 P", "2 votes");
        tap(detail, R.id.layoutVoteUseDetail);
        Host.waitUntil("vote counted", () -> "Your vote for Leo Han counted.".equals(Host.dialogMessage()));
        VoteHost.waitForMine(detail, "0 P", "1 votes");
        assertEquals(1, user.getAsJsonObject("History").getAsJsonArray("use").size());
    }

    @Test
    public void serverThatClosedSignUpStopsItAfterTheTerms() {
        // IsSignUp "N" in the stub terms makes the app refuse sign-up once the terms arrive.
        servers.voteApi.data.getAsJsonObject("terms").addProperty("IsSignUp", "N");
        signUpFromLogin();
        AccountHost.waitForDialog(message("alert_disable_sign_up"));
        // After the refusal no further screen was started.
        assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mailCodeOfFourDigitsThatTheServerSentIsNeeded() {
        String[] code = new String[1];
        EmailAuthActivity auth = requestMailCode(code);
        // Two digits fail the local four-digit check, so the dialog shows without any request.
        type(auth, R.id.edtAuthCode, "12");
        tap(auth, R.id.btnEmailAuthCommit);
        assertEquals(message("alert_auth_code_invalid"), Host.dialogMessage());
        // Enters a four-digit code that differs from the one sent, so only the server can reject
        // it.
        type(auth, R.id.edtAuthCode, code[0].equals("0000") ? "1111" : "0000");
        tap(auth, R.id.btnEmailAuthCommit);
        AccountHost.waitForDialog("The verification code is wrong.");
        assertFalse(auth.isFinishing());
    }

    @Test
    public void mailCodeRequestThatTheServerFailsWithoutAJsonAnswerCanBeSentAgain() {
        EmailAuthActivity auth = Robolectric.buildActivity(EmailAuthActivity.class).setup().get();
        Host.waitUntil("mail domains", () -> ((Spinner) auth.findViewById(R.id.spnWhiteAddress)).getCount() == 2);
        servers.voteApi.data.remove("mailDomains"); // the server fails: a 500 with no body
        type(auth, R.id.edtEmailAddress, "newfan");
        tap(auth, R.id.btnEmailAuthRequest);
        AccountHost.waitForDialog(message("alert_error_unknown_error_occurred"));
        // After the generic error the request button is enabled again, so the user can send the
        // request once more.
        assertTrue(auth.findViewById(R.id.btnEmailAuthRequest).isEnabled());
    }

    @Test
    public void signUpChecksThePasswordsAndTheMailAndTheServerWantsAConfirmedCode() {
        // Built directly with the extras that the code screen would pass: the address and a code
        // the stub server never confirmed.
        Intent intent = new Intent().putExtra("email", MAIL).putExtra("authNumber", "1234");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        // "abc12" has five characters and fails the six-character rule; the second row passes
        // length and fails the match.
        String[][] cases = {{"abc12", "abc12", "alert_password_not_length_6"}, {"abc123", "abc124", "alert_password_not_match"}};
        for (String[] c : cases) {
            type(signUp, R.id.edtPassword, c[0]);
            type(signUp, R.id.edtConfirmPassword, c[1]);
            tap(signUp, R.id.btnSignUpEmail);
            assertEquals(message(c[2]), Host.dialogMessage());
        }
        type(signUp, R.id.edtConfirmPassword, "abc123");
        tap(signUp, R.id.btnSignUpEmail);
        AccountHost.waitForDialog("Please confirm your e-mail address first.");
        // The server refused, so no user record exists for MAIL.
        assertNull(servers.voteApi.user(MAIL));

        // An address that differs from the confirmed one is caught locally, before any request.
        type(signUp, R.id.edtEmail, "other@awards.example");
        tap(signUp, R.id.btnSignUpEmail);
        assertEquals(message("alert_email_mismatch"), Host.dialogMessage());
    }
}
