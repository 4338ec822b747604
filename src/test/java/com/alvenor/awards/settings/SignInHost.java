package com.alvenor.awards.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the device and the sign-in providers' own screens do for the social logins (NOTES.md "Host"). */
final class SignInHost {
    private SignInHost() {
    }

    /**
     * The Facebook SDK sets chunked streaming on every connection, a GET too. Android's HttpURLConnection sends
     * such a GET; the JVM's refuses it ("cannot write to a URLConnection if doOutput=false"). This opens the
     * SDK's connections as Android would carry them: without chunked streaming (a POST body is then buffered).
     */
    @Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
    public static class AndroidGraphConnection {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }

    /** Android creates the Facebook SDK's provider at app start; the SDK starts itself from it. */
    static void startFacebookSdk() {
        if (!FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.alvenor.awards.FacebookInitProvider");
        }
    }

    /** Opens the login screen from the settings tab. */
    static LoginActivity openLogin() {
        startFacebookSdk();
        AccountHost.tap(AccountHost.settingsTab(), R.id.layoutContentLogin);
        return Host.nextStarted(LoginActivity.class);
    }

    /** The next screen the app started (for result or not), without bringing it up. */
    static Intent started(Class<?> type) {
        Intent[] started = new Intent[1];
        Host.waitUntil("start of " + type.getSimpleName(), () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent() + ", not " + type.getName());
        }
        return started[0];
    }

    /** The Facebook login screen's result for an account that signs in granting and declining these permissions. */
    static void facebookSignsIn(Activity login, String token, String userId, List<String> granted, String... declined) throws Exception {
        Intent started = started(com.facebook.FacebookActivity.class);
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = facebookToken(token, userId, granted, Arrays.asList(declined));
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** The Google sign-in screen's result: the account (with an ID token naming sub and email), or null for a failure. */
    static void googleSignsIn(Activity login, String sub, String email) throws Exception {
        Intent started = started(com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class);
        Intent data = new Intent();
        if (sub == null) {
            data.putExtra("googleSignInStatus", new com.google.android.gms.common.api.Status(12501));
        } else {
            JSONObject account = new JSONObject().put("id", sub).put("tokenId", idToken(sub, email)).put("email", email)
                    .put("expirationTime", Long.toString(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", sub).put("grantedScopes", new JSONArray());
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
        }
        shadowOf(login).receiveResult(started, sub == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** A Google ID token (a JWT) for the account, valid for an hour; Google's signature is not made here. */
    static String idToken(String sub, String email) throws Exception {
        JSONObject claims = new JSONObject().put("sub", sub).put("email", email).put("exp", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** A Facebook access token for the account with these permissions, valid for an hour. */
    static AccessToken facebookToken(String token, String userId, List<String> granted, List<String> declined) {
        Date expires = new Date(System.currentTimeMillis() + 3600_000L);
        return new AccessToken(token, FacebookSdk.getApplicationId(), userId, granted, declined, AccessTokenSource.WEB_VIEW, expires, new Date(), expires);
    }

    /** Agrees to the terms that the login opened, and hands the result back. */
    static void agreeToTerms(LoginActivity login) {
        UserAgreeActivity agree = Host.nextStarted(UserAgreeActivity.class);
        AccountHost.tap(agree, R.id.layoutAllAgree);
        AccountHost.returnResult(login, agree);
    }

    static List<String> list(String... values) {
        return values.length == 0 ? Collections.<String>emptyList() : Arrays.asList(values);
    }
}
