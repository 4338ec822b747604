package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HistoryTermsVersionTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    @Test
    public void historyShowsATabPerKindWithTheEmptyLabelForA204AndMyPointsOnTop() {
        JsonObject vote = new JsonObject();
        vote.addProperty("ProductName", "");
        vote.addProperty("Point", "10");
        vote.addProperty("CandidateInfo", "{\"Name\":\"Kang Min\"}");
        servers.voteApi.addHistory(servers.voteApi.user("fan@awards.example"), "use", vote);
        tap(AccountHost.settingsTabLoggedIn(servers), R.id.layoutContentHistory);
        HistoryActivity history = Host.nextStarted(HistoryActivity.class);

        Host.waitUntil("my points on both tabs", () -> Host.texts(history.getWindow().getDecorView()).stream().filter("120 P"::equals).count() == 2);
        List<String> texts = Host.texts(history.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Charges", "Usage", "Kang Min", "-10 P",
                history.getString(R.string.account_empty_list))));
        assertTrue(texts.toString(), !texts.contains("0 votes"));
        assertEquals(1, servers.requestsTo("/api/user/history/charge").size());
    }

    @Test
    public void serviceTermsShowTheServersTermsAskedAsNotTheLoginScreen() {
        tap(AccountHost.settingsTab(), R.id.layoutContentServiceTerms);
        ServiceTermsActivity terms = Host.nextStarted(ServiceTermsActivity.class);
        Host.waitUntil("terms", () -> ((TextView) terms.findViewById(R.id.txtPrivacyPolicy)).getText().toString().contains("We keep your e-mail"));
        assertEquals("N", servers.requestsTo("/api/user/terms").get(0).params.get("IsLoginScreen"));
    }

    @Test
    public void versionInfoSaysLatestOrOpensTheStorePage() {
        tap(AccountHost.settingsTab(), R.id.layoutContentVersionInfo);
        VersionInfoActivity version = Host.nextStarted(VersionInfoActivity.class);
        Host.waitUntil("versions", () -> "Latest version: 1.0.0".equals(((TextView) version.findViewById(R.id.txtVersionServer)).getText().toString()));
        assertEquals("Installed version: 1.0.0", ((TextView) version.findViewById(R.id.txtVersionLocal)).getText().toString());
        tap(version, R.id.btnVersionUpdate);
        assertEquals(version.getString(R.string.alert_already_latest_version), Host.dialogMessage());

        servers.voteApi.config().getAsJsonObject("Version").addProperty("Version_Android", "1.0.1");
        version.connectVersion();
        Host.waitUntil("new version", () -> "Latest version: 1.0.1".equals(((TextView) version.findViewById(R.id.txtVersionServer)).getText().toString()));
        tap(version, R.id.btnVersionUpdate);
        assertEquals("A new version is out. Please update the app.", Host.dialogMessage());
        AccountHost.confirmDialog();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.alvenor.awards"));
    }
}
