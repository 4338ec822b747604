package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.AccountHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextToastShadow.class)
public class EmailLoginTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    private LoginActivity openLogin() {
        tap(AccountHost.settingsTab(), R.id.layoutContentLogin);
        return Host.nextStarted(LoginActivity.class);
    }

    private void login(LoginActivity login, String mail, String password) {
        type(login, R.id.edtEmail, mail);
        type(login, R.id.edtPassword, password);
        tap(login, R.id.btnLoginEmail);
    }

    @Test
    public void loginFromTheSettingsTabStoresTheTokenCachesTheAccountAndSendsTheMessagingToken() {
        LoginActivity login = openLogin();
        login(login, "fan@awards.example", "secret");

        Host.waitUntil("login finished", login::isFinishing);
        JsonObject user = servers.voteApi.user("fan@awards.example");
        assertEquals(user.get("AccessToken").getAsString(), pref("AccessToken"));
        assertEquals("10001", pref("UserCode"));
        assertEquals("Y", pref("IsPhoneNumberAuth"));
        assertEquals(1, servers.requestsTo("/api/user/me").size());
        // The instance-ID stand-in's token reached the server as RegID (push messages, issue 10).
        assertEquals(FirebaseInstanceId.getInstance().getToken(), user.get("RegID").getAsString());
    }

    @Test
    public void loginChecksComeInOrderAndAWrongPasswordShowsTheServerMessage() {
        LoginActivity login = openLogin();
        String[][] cases = {{"", "secret", "alert_email_empty"}, {"fan@", "secret", "alert_email_invalid"},
                {"fan@awards.example", "", "alert_password_empty"}, {"fan@awards.example", "secret1", "alert_password_not_length_6"}};
        for (String[] c : cases) {
            login(login, c[0], c[1]);
            assertEquals(AccountHost.message(c[2]), Host.dialogMessage());
        }
        login(login, "fan@awards.example", "secre7");
        Host.waitUntil("wrong password", () -> "The e-mail address or the password is wrong.".equals(Host.dialogMessage()));
        assertEquals("", pref("AccessToken"));
    }

    @Test
    public void findPasswordChecksTheMailThenMailsANewPasswordThatLogsIn() {
        tap(openLogin(), R.id.txtFindPassword);
        FindPasswordActivity find = Host.nextStarted(FindPasswordActivity.class);
        tap(find, R.id.btnFindPassword);
        assertEquals(AccountHost.message("alert_email_empty"), Host.dialogMessage());
        type(find, R.id.edtEmail, "nobody@awards.example");
        tap(find, R.id.btnFindPassword);
        Host.waitUntil("unknown mail", () -> "No account uses this e-mail address.".equals(Host.dialogMessage()));
        type(find, R.id.edtEmail, "fan@awards.example");
        tap(find, R.id.btnFindPassword);
        Host.waitUntil("sent", find::isFinishing);

        LoginActivity login = openLogin();
        login(login, "fan@awards.example", AccountHost.sentCode(servers, "fan@awards.example"));
        Host.waitUntil("login finished", login::isFinishing);
    }
}
