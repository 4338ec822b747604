/*
 * Drives the login screen through Facebook, Google, Twitter and Naver sign-in under Robolectric
 * against stub servers, checking which requests reach them and what ends up in the preferences.
 * Each test gets fresh stub servers in startServers. The member helper seeds a server account and
 * the user helper looks one up by external type and id, so waitForLogin can compare the stored
 * AccessToken and UserCode with the server's. SignInHost and AccountHost helpers act for the user:
 * tapping buttons, answering the SDK sign-in, agreeing to terms and returning activity results.
 * Tests must call them in the order the screens appear.
 */
package com.alvenor.awards.settings;

import static com.alvenor.awards.settings.AccountHost.message;
import static com.alvenor.awards.settings.AccountHost.pref;
import static com.alvenor.awards.settings.AccountHost.tap;
import static com.alvenor.awards.settings.SignInHost.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.facebook.AccessToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Exchange;
import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignInHost.AndroidGraphConnection.class})
public class SocialLoginTest {
    // Facebook token of the new user in most tests; its text ends with MINA_ID, the id the
    // Facebook sign-in reports for it.
    private static final String MINA_TOKEN = "EAAB-mina-100200300400";
    private static final String MINA_ID = "100200300400";

    // Replaced before every test, so server data edited by one test never leaks into another.
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /** The server's account of this external type and id, or null. */
    private JsonObject user(String type, String id) {
        // The ExternalID check comes first, so plain e-mail accounts are skipped before
        // ExternalType is read. The first match wins, and null comes back when nothing matches, so
        // a caller that reads a field of the result fails with a NullPointerException if the login
        // never created the account.
        for (JsonElement e : servers.voteApi.users()) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("ExternalID") && type.equals(u.get("ExternalType").getAsString()) && id.equals(u.get("ExternalID").getAsString())) {
                return u;
            }
        }
        return null;
    }

    /** Registers a phone-verified member of this external type on the server. */
    private void member(String userCode, String type, String id, String mail) {
        // The seeded fan account is deep-copied so these edits leave the original intact for tests
        // that log in with it. The copy drops the password and takes the given code, mail and
        // external identity.
        JsonObject user = servers.voteApi.user("fan@awards.example").deepCopy();
        user.remove("Password");
        user.addProperty("UserCode", userCode);
        user.addProperty("Mail", mail);
        user.addProperty("ExternalType", type);
        user.addProperty("ExternalID", id);
        // Appended straight to the server's user list, so the next external lookup for this type
        // and id finds it.
        servers.voteApi.users().add(user);
    }

    private void waitForLogin(LoginActivity login, String type, String id) {
        // Waits for the login screen to finish first, because the preferences are only checked
        // once it has finished. Comparing against the server's account rather than a literal also
        // covers accounts that the sign-up has just created.
        Host.waitUntil("login finished", login::isFinishing);
        assertEquals(user(type, id).get("AccessToken").getAsString(), pref("AccessToken"));
        assertEquals(user(type, id).get("UserCode").getAsString(), pref("UserCode"));
    }

    @Test
    public void facebookLoginOfANewUserAsksMeForIdAndEmailThenSignsUpThroughTheTerms() throws Exception {
        // No member is seeded, so the server has no Facebook account for MINA_ID and the flow
        // passes through the terms step; agreeToTerms must come after the sign-in answer.
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginFacebook);
        SignInHost.facebookSignsIn(login, MINA_TOKEN, MINA_ID, list("public_profile", "email"));
        SignInHost.agreeToTerms(login);

        waitForLogin(login, "facebook", MINA_ID);
        // After signing up, the new user is sent on to phone verification.
        SignInHost.started(PhoneAuthActivity.class);
        assertEquals("mina@mail.example", user("facebook", MINA_ID).get("Mail").getAsString());
        // The app asked Graph's me endpoint for id and email with the user's token, and the e-mail
        // stored on the server came from that answer.
        assertTrue(servers.requests.stream().anyMatch(r -> r.path.endsWith("/me") && "graph.facebook.com".equals(r.host)
                && "id,email".equals(r.params.get("fields")) && MINA_TOKEN.equals(r.params.get("access_token"))));
        // The external login went to the vote API host, not to Graph.
        assertEquals("api.music-vote.example", servers.requestsTo("/api/user/external/facebook").get(0).host);
    }

    @Test
    public void facebookWithoutTheEmailShowsThePermissionMessageAndStops() throws Exception {
        // The message template takes the name of the missing permission in place of %s.
        String noEmail = message("alert_denied_sns_permission").replace("%s", "email");
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginFacebook);
        // Only public_profile is granted here, so the app must stop before it ever asks Graph for
        // id and email.
        SignInHost.facebookSignsIn(login, MINA_TOKEN, MINA_ID, list("public_profile"), "email");
        AccountHost.waitForDialog(noEmail);
        assertFalse(servers.requests.stream().anyMatch(r -> "graph.facebook.com".equals(r.host) && "id,email".equals(r.params.get("fields"))));
        ShadowDialog.getLatestDialog().dismiss();

        // Both granted, but the account has no e-mail address: Graph's me answers without one.
        tap(login, R.id.layoutLoginFacebook);
        // A second user, with a different token and id, so the Graph request it triggers is told
        // apart from anything the first attempt left behind.
        SignInHost.facebookSignsIn(login, "EAAB-joon-100200300401", "100200300401", list("public_profile", "email"));
        // Waits for the me request first, so that the dialog checked next comes from the answer
        // without an e-mail.
        Host.waitUntil("me answered", () -> servers.requests.stream().anyMatch(r -> "id,email".equals(r.params.get("fields"))));
        AccountHost.waitForDialog(noEmail);
        // No external info request means the app stopped before contacting the vote server.
        assertTrue(servers.requestsTo("/api/user/external/info").isEmpty());
    }

    @Test
    public void googleSignInOfAMemberGoesThroughFirebaseStraightToTheExternalLogin() throws Exception {
        // A seeded Google member, so this login must skip the terms and finish directly.
        member("10900", "google", "108000000000000000001", "jisoo@mail.example");
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginGoogle);
        SignInHost.googleSignsIn(login, "108000000000000000001", "jisoo@mail.example");

        waitForLogin(login, "google", "108000000000000000001");
        // The Firebase user's uid equals the Google id, showing the Google credential went through
        // Firebase.
        assertEquals("108000000000000000001", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(servers.requestsTo("/api/user/terms").isEmpty());
        assertEquals("google", pref("ExternalType"));
        // No activity is started: the member is already phone-verified, so there is no phone step.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedGoogleSignInAndFailedConnectionShowTheGoogleFailToast() throws Exception {
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginGoogle);
        // Null id and e-mail make the Google sign-in fail, which must give the Google failure
        // toast.
        SignInHost.googleSignsIn(login, null, null);
        Host.waitUntil("toast", () -> message("alert_google_login_fail").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(servers.requestsTo("/api/user/external/info").isEmpty());

        // Play services can't connect here: the client offers its error dialog, and when the user cancels it the
        // connection fails for good.
        ShadowToast.reset();
        DialogFragment error = null;
        // Keeps the last DialogFragment found among the login's fragments, which is the Play
        // services error dialog; error stays null if there is none.
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            error = f instanceof DialogFragment ? (DialogFragment) f : error;
        }
        error.getDialog().cancel();
        Host.waitUntil("toast", () -> message("alert_google_login_fail").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The Twitter screen's sign-in page: what its WebView was asked to load. */
    private static String twitterPage(TwitterLoginActivity twitter) {
        // The sign-in page URL is loaded asynchronously after the request token arrives, so the
        // helper polls until the WebView has loaded one.
        WebView webView = twitter.findViewById(R.id.webview);
        Host.waitUntil("sign-in page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The sign-in page redirecting, as the page would: the WebView asks its client about the new URL. */
    private static void twitterRedirects(TwitterLoginActivity twitter, String url) {
        WebView webView = twitter.findViewById(R.id.webview);
        // The shadow WebView records loaded URLs but does not navigate, so the redirect is handed
        // to the screen's WebViewClient by hand, as the page would trigger it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        Host.waitUntil("twitter finished", twitter::isFinishing);
    }

    @Test
    public void twitterSignInReturnsTheIdAndEmailAndAMemberLogsIn() {
        member("10901", "twitter", "987654321", "fan.tw@mail.example");
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginTwitter);
        TwitterLoginActivity twitter = Host.nextStarted(TwitterLoginActivity.class);
        String page = twitterPage(twitter);
        // The page URL is the failure message, so a wrong page is shown in the report.
        assertTrue(page, page.startsWith("https://api.twitter.com/oauth/authenticate?oauth_token="));
        // The stub signs in awards_fan for the request token taken from the page and returns the
        // URL the page would redirect to.
        twitterRedirects(twitter, servers.signIn.signInOnTwitter(Uri.parse(page).getQueryParameter("oauth_token"), "awards_fan"));

        assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
        assertEquals("987654321", shadowOf(twitter).getResultIntent().getStringExtra("userId"));
        assertEquals("fan.tw@mail.example", shadowOf(twitter).getResultIntent().getStringExtra("userEmail"));
        // The credentials check asked Twitter to include the e-mail, which is where userEmail came
        // from.
        assertEquals("true", servers.requestsTo("/1.1/account/verify_credentials.json").get(0).params.get("include_email"));
        // Hands the Twitter screen's result back to the login screen, which then logs in the
        // seeded member.
        AccountHost.returnResult(login, twitter);
        waitForLogin(login, "twitter", "987654321");
    }

    @Test
    public void twitterMissingKeysGiveMinusOneAndAFailedOAuthMinusTwoAndBothTheFailAlert() {
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginTwitter);
        // Reuses the intent the login screen started but without consumerSecret. The rebuilt
        // Twitter screen finishes at once with errorCode -1 and never requests a token.
        android.content.Intent noSecret = SignInHost.started(TwitterLoginActivity.class);
        noSecret.removeExtra("consumerSecret");
        TwitterLoginActivity twitter = Robolectric.buildActivity(TwitterLoginActivity.class, noSecret).setup().get();
        assertTrue(twitter.isFinishing());
        assertEquals(-1, shadowOf(twitter).getResultIntent().getIntExtra("errorCode", 0));
        assertTrue(servers.requestsTo("/oauth/request_token").isEmpty());
        AccountHost.returnResult(login, twitter);
        AccountHost.waitForDialog(message("alert_twitter_login_fail"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(login, R.id.layoutLoginTwitter);
        twitter = Host.nextStarted(TwitterLoginActivity.class);
        String requestToken = Uri.parse(twitterPage(twitter)).getQueryParameter("oauth_token");
        // A callback with the real request token but a made-up verifier, so the access token
        // exchange is tried once and fails, giving RESULT_CANCELED with errorCode -2.
        twitterRedirects(twitter, "https://awards.example/twitter/callback?oauth_token=" + requestToken + "&oauth_verifier=guessed");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter).getResultCode());
        assertEquals(-2, shadowOf(twitter).getResultIntent().getIntExtra("errorCode", 0));
        assertEquals(1, servers.requestsTo("/oauth/access_token").size());
        AccountHost.returnResult(login, twitter);
        AccountHost.waitForDialog(message("alert_twitter_login_fail"));
        // Neither failure reached the vote server's external lookup.
        assertTrue(servers.requestsTo("/api/user/external/info").isEmpty());
    }

    @Test
    @Config(qualifiers = "ko")
    public void naverLoginInKoreanShowsItsButtonThenReadsTheProfileAndLogsIn() {
        member("10902", "naver", "32781234", "hana@mail.example");
        // Preset token that the Naver login hands back when the button is tapped.
        OAuthLogin.setAccessTokenForLogin("AAAA-hana-32781234");
        LoginActivity login = SignInHost.openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutLoginNaver).getVisibility());
        tap(login, R.id.layoutLoginNaver);

        waitForLogin(login, "naver", "32781234");
        // The profile request carries the Naver token as a Bearer header.
        assertEquals("Bearer AAAA-hana-32781234", servers.requestsTo("/v1/nid/me").get(0).header("Authorization"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void naverProfileRefusedShowsItsAlert() {
        // A token the stub refuses, so the profile request fails and the Naver auth alert is
        // shown.
        OAuthLogin.setAccessTokenForLogin("AAAA-expired");
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginNaver);
        AccountHost.waitForDialog(message("alert_error_naver_auth"));
        assertTrue(servers.requestsTo("/api/user/external/info").isEmpty());
    }

    @Test
    public void externalAccountsAreOnePerIdAndTypeAndAMemberSkipsTheTerms() throws Exception {
        // A Google account with the Facebook account's id is another account.
        member("10903", "google", MINA_ID, "other@mail.example");
        LoginActivity login = SignInHost.openLogin();
        tap(login, R.id.layoutLoginFacebook);
        SignInHost.facebookSignsIn(login, MINA_TOKEN, MINA_ID, list("public_profile", "email"));
        SignInHost.agreeToTerms(login);
        waitForLogin(login, "facebook", MINA_ID);
        String userCode = pref("UserCode");
        // The Facebook login must not pick up the Google member that shares its id.
        assertNotEquals("10903", userCode);
        // Counts the server's users, so the second login can be shown to create none.
        int users = servers.voteApi.users().size();

        // A fresh login screen, with no terms step this time because the account now exists.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(again, R.id.layoutLoginFacebook);
        SignInHost.facebookSignsIn(again, MINA_TOKEN, MINA_ID, list("public_profile", "email"));
        waitForLogin(again, "facebook", MINA_ID);
        assertEquals(userCode, pref("UserCode"));
        assertEquals(users, servers.voteApi.users().size());
        // Only the first, signing-up login posted the terms.
        assertEquals(1, servers.requestsTo("/api/user/terms").size());
        // Every external lookup was made with type facebook, never google.
        for (Exchange.Record r : servers.requestsTo("/api/user/external/info")) {
            assertEquals("facebook", r.params.get("ExternalType"));
        }
    }

    @Test
    public void logoutSignsOutOfFirebaseFacebookAndNaver() throws Exception {
        // Puts Firebase, Facebook and Naver into a signed-in state directly through their SDKs
        // instead of through the login screens, so the test covers only the logout.
        Context app = RuntimeEnvironment.getApplication();
        SignInHost.startFacebookSdk();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(SignInHost.idToken("108000000000000000001", "jisoo@mail.example"), null));
        AccessToken.setCurrentAccessToken(SignInHost.facebookToken(MINA_TOKEN, MINA_ID, list("email"), list()));
        OAuthLogin.setAccessTokenForLogin("AAAA-hana-32781234");
        // Starting the Naver OAuth login with the preset token stores it, so the logout has a
        // token to clear.
        LoginActivity.createNaverAuthLogin(app).startOauthLoginActivity(null, null);
        // Twitter's web session (TwitterLoginActivity.clearCookies) is not checked: Robolectric's cookie store ignores a
        // cookie set with a past expiry date, where Android's drops the old one.

        tap(AccountHost.settingsTabLoggedIn(servers), R.id.layoutContentLogin);
        tap(Host.nextStarted(MyPageActivity.class), R.id.btnMyPageLogout);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(OAuthLogin.getInstance().getAccessToken(app));
        // The stored access token is emptied rather than removed.
        assertEquals("", pref("AccessToken"));
    }
}
