/*
 * Runs a Twitter OAuth sign-in inside a WebView and returns the signed-in user's id and email to
 * the calling activity. onCreate builds a twitter4j client from the consumer key and secret passed
 * as extras. A background task then fetches a request token and loads its authentication URL. The
 * WebView client watches each navigation for an oauth_verifier parameter and hands it to a second
 * task, which exchanges it for an access token and verifies the credentials. The client and
 * request token are shared fields, set before the callback can arrive, and each outcome of the two
 * tasks ends with setResult and finish.
 */
package com.alvenor.awards.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLoginActivity extends BaseActivity {

    private static final String TAG = "TwitterLoginActivity";

    private WebView webview;
    private Twitter twitter;
    private RequestToken requestToken;

    /**
     * Extras the caller must supply; if either is missing or empty, the activity ends at once with
     * ERROR_CODE_INVALID_CONSUMER_VALUE.
     */
    public static final String INTENT_EXTRA_CONSUMER_KEY = "consumerKey";
    public static final String INTENT_EXTRA_CONSUMER_SECRET = "consumerSecret";

    /**
     * On RESULT_OK the caller gets the user id as a decimal string and the email; on
     * RESULT_CANCELED it gets the error code.
     */
    public static final String INTENT_RESULT_EXTRA_ERROR_CODE = "errorCode";
    public static final String INTENT_RESULT_EXTRA_USER_ID ="userId";
    public static final String INTENT_RESULT_EXTRA_USER_EMAIL ="userEmail";

    /**
     * -1 covers both empty consumer values and a failed request-token call; -2 covers a failed
     * verifier exchange or credential check.
     */
    public static final int ERROR_CODE_INVALID_CONSUMER_VALUE = -1;
    public static final int ERROR_CODE_FAIL_FETCH_USER_INFO = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);
        setShowTopBar(false);

        webview = this.findViewById(R.id.webview);

        webview.setWebViewClient(new CustomWebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        String consumerKey = intent.getStringExtra(INTENT_EXTRA_CONSUMER_KEY);
        String consumerSecret = intent.getStringExtra(INTENT_EXTRA_CONSUMER_SECRET);

        // Both values must be non-null and non-empty; otherwise the twitter field stays null and
        // no task is started.
        if(consumerKey != null && !"".equals(consumerKey) &&
                consumerSecret != null && !"".equals(consumerSecret)) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setDebugEnabled(true);
            builder.setOAuthConsumerKey(consumerKey);
            builder.setOAuthConsumerSecret(consumerSecret);
            // Asks verifyCredentials to include the email address so the result can carry it.
            builder.setIncludeEmailEnabled(true);

            Configuration configuration = builder.build();

            twitter = new TwitterFactory(configuration).getInstance();

            // The token request runs off the main thread because Android rejects network calls on
            // it.
            new AsyncTwitterCallAuthenticationURL().execute();
        } else {
            finishAndSendFailResult(ERROR_CODE_INVALID_CONSUMER_VALUE);
        }

    }

    /**
     * Shared failure exit: RESULT_CANCELED plus the code lets the caller tell which step failed.
     */
    private void finishAndSendFailResult(int errorCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_RESULT_EXTRA_ERROR_CODE, errorCode);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private class AsyncTwitterCallAuthenticationURL extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(Void... params) {
            String url = null;

            try {
                // Kept in the field because AsyncTwitterGetUserInfo must exchange the verifier
                // against this same token.
                requestToken = twitter.getOAuthRequestToken();
                url = requestToken.getAuthenticationURL();
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Any exception leaves url null, which onPostExecute reports as an invalid consumer
            // value.
            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            if(url != null) {
                webview.loadUrl(url);
            } else {
                finishAndSendFailResult(ERROR_CODE_INVALID_CONSUMER_VALUE);
            }
        }

    }

    /**
     * params[0] is the verifier; if it is null or empty the exchange is skipped, user stays null
     * and the result is ERROR_CODE_FAIL_FETCH_USER_INFO.
     */
    private class AsyncTwitterGetUserInfo extends AsyncTask<String, Void, User> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected User doInBackground(String... params) {
            User user = null;

            try {
                if(params[0] != null && !"".equals(params[0])) {
                    // The access token is stored in the twitter instance, so the verifyCredentials
                    // call that follows runs as the signed-in user.
                    twitter.getOAuthAccessToken(requestToken, params[0]);
                    user = twitter.verifyCredentials();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            return user;
        }

        @Override
        protected void onPostExecute(User result) {
            if(result != null) {
                Intent intent = new Intent();
                // The long id is sent as a string, e.g. 12345 becomes "12345".
                intent.putExtra(INTENT_RESULT_EXTRA_USER_ID, Long.toString(result.getId()));
                intent.putExtra(INTENT_RESULT_EXTRA_USER_EMAIL, result.getEmail());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                finishAndSendFailResult(ERROR_CODE_FAIL_FETCH_USER_INFO);
            }
        }

    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Newer API levels call the request overload and older ones the string overload; both lead
         * into handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(view, Uri.parse(url));
        }

        private boolean handleUri(WebView view, final Uri uri) {
            String url = uri.toString();

            // This matches "oauth_verifier" anywhere in the URL text; taking this branch starts
            // the exchange and keeps the callback page from loading.
            if(url.contains("oauth_verifier")) {
                String oauth_verifier = uri.getQueryParameter("oauth_verifier");
                new AsyncTwitterGetUserInfo().execute(oauth_verifier);
                return true;
            } else {
                // Any other URL is loaded into the same WebView rather than handed to an external
                // browser.
                view.loadUrl(url);
            }

            // The page was loaded above, so the WebView does not load it again.
            return true;
        }

    }

    /**
     * Wipes the WebView cache, the form data and all cookies so that a later sign-in does not
     * reuse a stored session. From API 21 on it uses removeAllCookies and flush; older versions go
     * through CookieSyncManager.
     */
    private void clearCacheAndCookie() {
        try {
            webview.clearCache(true);
            webview.clearFormData();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookies(null);
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            } else {
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                CookieSyncManager.createInstance(this).sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expires each cookie stored for api.twitter.com by rewriting it with an empty value and a
     * fixed Expires attribute, e.g. "auth_token=abc" is set again as "auth_token=" with that
     * attribute.
     */
    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie("https://api.twitter.com");
        if(cookies == null) return;
        String[] temp = cookies.split(";");
        if(temp == null) return;
        for (String cookie : temp) {
            cookieManager.setCookie("https://api.twitter.com", cookie.split("=")[0].trim() + "=; Expires=Wed, 31 Dec 2025 23:59:59 GMT");
        }
        CookieSyncManager.getInstance().sync();
    }

}
