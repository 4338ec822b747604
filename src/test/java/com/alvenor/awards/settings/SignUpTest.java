package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class SignUpTest {
    private static final String MAIL = "newfan@awards.example";
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /** From the settings tab to the agreed terms: the e-mail code screen. */
    private EmailAuthActivity agreeToTerms() {
        tap(AccountHost.settingsTab(), R.id.layoutContentLogin);
        LoginActivity login = Host.nextStarted(LoginActivity.class);
        tap(login, R.id.txtSignUpEmail);
        UserAgreeActivity agree = Host.nextStarted(UserAgreeActivity.class);
        assertEquals("Terms of use\n\nVotes are counted once a day per award.",
                ((TextView) agree.findViewById(R.id.txtTermsUse)).getText().toString().trim());
        tap(agree, R.id.layoutAllAgree);
        AccountHost.returnResult(login, agree);
        assertTrue(login.isFinishing());
        EmailAuthActivity auth = Host.nextStarted(EmailAuthActivity.class);
        Host.waitUntil("mail domains", () -> ((android.widget.Spinner) auth.findViewById(R.id.spnWhiteAddress)).getCount() == 2);
        return auth;
    }

    private SignUpActivity confirmMail(EmailAuthActivity auth) {
        type(auth, R.id.edtEmailAddress, "newfan");
        tap(auth, R.id.btnEmailAuthRequest);
        type(auth, R.id.edtAuthCode, AccountHost.sentCode(servers, MAIL));
        Host.waitUntil("code sent", () -> ("We sent a verification code to " + MAIL + ".").equals(ShadowToast.getTextOfLatestToast()));
        tap(auth, R.id.btnEmailAuthCommit);
        return Host.nextStarted(SignUpActivity.class);
    }

    @Test
    public void signUpGoesThroughTermsAndTheMailCodeThenLogsInAndAsksForThePhone() {
        SignUpActivity signUp = confirmMail(agreeToTerms());
        assertEquals(MAIL, ((TextView) signUp.findViewById(R.id.edtEmail)).getText().toString());
        type(signUp, R.id.edtPassword, "abc123");
        type(signUp, R.id.edtConfirmPassword, "abc123");
        tap(signUp, R.id.btnSignUpEmail);

        Host.nextStarted(PhoneAuthActivity.class);
        assertTrue(signUp.isFinishing());
        JsonObject user = servers.voteApi.user(MAIL);
        assertEquals(user.get("AccessToken").getAsString(), pref("AccessToken"));
        assertEquals(user.get("UserCode").getAsString(), pref("UserCode"));
        assertEquals("N", pref("IsPhoneNumberAuth"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("RegID").getAsString());
        // the login screen asked for the terms as the login screen
        assertEquals("Y", servers.requestsTo("/api/user/terms").get(0).params.get("IsLoginScreen"));
    }

    @Test
    public void serverThatClosedSignUpStopsItAfterTheTerms() {
        servers.voteApi.data.getAsJsonObject("terms").addProperty("IsSignUp", "N");
        tap(AccountHost.settingsTab(), R.id.layoutContentLogin);
        LoginActivity login = Host.nextStarted(LoginActivity.class);
        tap(login, R.id.txtSignUpEmail);

        Host.waitUntil("sign-up closed", () -> login.getString(R.string.alert_disable_sign_up).equals(Host.dialogMessage()));
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongMailCodeShowsTheServerMessageAndStaysOnTheScreen() {
        EmailAuthActivity auth = agreeToTerms();
        type(auth, R.id.edtEmailAddress, "newfan");
        tap(auth, R.id.btnEmailAuthRequest);
        String code = AccountHost.sentCode(servers, MAIL);
        type(auth, R.id.edtAuthCode, code.equals("0000") ? "1111" : "0000");
        tap(auth, R.id.btnEmailAuthCommit);

        Host.waitUntil("wrong code", () -> "The verification code is wrong.".equals(Host.dialogMessage()));
        assertTrue(!auth.isFinishing());
        type(auth, R.id.edtAuthCode, "12");
        tap(auth, R.id.btnEmailAuthCommit);
        assertEquals(auth.getString(R.string.alert_auth_code_invalid), Host.dialogMessage());
    }

    @Test
    public void signUpChecksTheMailAndPasswordsInOrderAndTheServerWantsAConfirmedCode() {
        android.content.Intent intent = new android.content.Intent().putExtra("email", MAIL).putExtra("authNumber", "1234");
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        String[][] cases = {
                {"abc12", "abc12", "alert_password_not_length_6"},
                {"abc123", "abc124", "alert_password_not_match"},
        };
        for (String[] c : cases) {
            type(signUp, R.id.edtPassword, c[0]);
            type(signUp, R.id.edtConfirmPassword, c[1]);
            tap(signUp, R.id.btnSignUpEmail);
            assertEquals(c[2], signUp.getString(signUp.getResources().getIdentifier(c[2], "string", signUp.getPackageName())), Host.dialogMessage());
        }
        type(signUp, R.id.edtPassword, "abc123");
        type(signUp, R.id.edtConfirmPassword, "abc123");
        tap(signUp, R.id.btnSignUpEmail);
        Host.waitUntil("unconfirmed mail", () -> "Please confirm your e-mail address first.".equals(Host.dialogMessage()));
        assertNull(servers.voteApi.user(MAIL));

        type(signUp, R.id.edtEmail, "other@awards.example");
        tap(signUp, R.id.btnSignUpEmail);
        assertEquals(signUp.getString(R.string.alert_email_mismatch), Host.dialogMessage());
    }
}
