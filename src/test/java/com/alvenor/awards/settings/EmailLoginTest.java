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

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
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
}
