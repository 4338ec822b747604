/*
 * Shows a web payment page in a WebView for methods other than Google Play. onCreate sets up the
 * WebView with JavaScript, "euc-kr" as the default text encoding, a JavaScript bridge named
 * "Android" and cookies. It then either loads a URL carried in the launch intent's data after the
 * app scheme, or POSTs the user code, pay method and product as a form to the payment URL.
 * WebClient keeps http, https and javascript links in the WebView and hands other schemes to
 * external apps, opening the store page when no app can handle them. Page script ends the screen
 * by calling Android.closeWeb().
 */
package com.alvenor.awards.charge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.network.HttpConnectManager;

import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Google 이외의 결제
 */
public class InappInicisActivity extends BaseActivity {

    public static final String INTENT_EXTRA_SKU = "SKU";
    public static final String INTENT_EXTRA_TYPE = "type";
    public static final String INTENT_EXTRA_USER_CODE = "userCode";
    /**
     * When this extra is missing it defaults to true, so the launch intent must then carry a data
     * URI, or getData() returns null and toString() throws.
     */
    public static final String INTENT_EXTRA_IS_EXTERNAL_CALL = "isExternalCall";
    private WebView mwebView = null;
    private SharedPreferences mPref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_inicis);
        setTopBar(getString(R.string.title_charge), ICON_TYPE.BACK, ICON_TYPE.NONE);
        BaseApplication.sendAnalyticsWithActivityName("InappInicisActivity");

        mwebView = findViewById(R.id.webView);
        //( WebView) 클라이언트 지정
        mwebView.setWebViewClient(new WebClient());
        mwebView.getSettings().setJavaScriptEnabled(true);
        mwebView.getSettings().setDefaultTextEncodingName("euc-kr");
        mwebView.addJavascriptInterface(new AndroidBridge(), "Android");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) mwebView.getSettings().setTextZoom(100);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        //https 에서 http 로 접근을 허락하는 로직
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mwebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mwebView,true);
        }

        String sku, payMethod, userCode;
        final Intent intent = getIntent();
        sku = intent.getStringExtra(INTENT_EXTRA_SKU); //결제 SKU
        payMethod = intent.getStringExtra(INTENT_EXTRA_TYPE); //결제 방법
        userCode = intent.getStringExtra(INTENT_EXTRA_USER_CODE); //사용자 코드

        boolean isExternalCall = intent.getBooleanExtra(INTENT_EXTRA_IS_EXTERNAL_CALL, true);
        if (isExternalCall) { //외부로 부터의 요청이면
            String request = getIntent().getData().toString();
            if (request.startsWith(APP_SCHEME)) {
                // Drops APP_SCHEME and the next three characters: 9 + 3 = 12 characters are
                // removed and the rest is loaded as the URL. Data that does not start with the
                // scheme loads nothing.
                request = request.substring(APP_SCHEME.length()+3);
                mwebView.loadUrl(request);
            }
        }else {
            // Both pay method and user code must be non-empty; if not, a login toast is shown and
            // the activity finishes.
            if (payMethod != null && !"".equals(payMethod) && userCode != null && !"".equals(userCode)) {
                HashMap<String, String> apiParams = new HashMap<>();
                apiParams.put("UserCode", userCode);
                apiParams.put("PayMethod", payMethod);
                apiParams.put("Product", sku);
                // the query-string builder puts "?" first: the form body starts after it
                byte[] params = HttpConnectManager.getStringParamFromMap(apiParams).substring(1).getBytes();
                String url = "http://charge.example/payment/inicis";
                mwebView.postUrl(url, params);
            }else {
                AlertDialogManager.showToast(this, R.string.alert_need_login);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history and leaves the activity only when there is
        // none left.
        if(mwebView.canGoBack()) {
            mwebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * ISP and BANKPAY are the schemes that handleNotFoundPaymentScheme maps to the store package
     * named after each.
     */
    private static final String ISP = "ispmobile";
    private static final String PACKAGE_ISP = "kvp.jjy.MispAndroid320";
    private static final String BANKPAY = "kftc-bankpay";
    private static final String PACKAGE_BANKPAY = "com.kftc.bankpay.android";
    private static final String APP_SCHEME = "awards://";
    private static final String KB_APPCARD = "kb-acp";
    private static final String HYUNDAI_APPCARD = "hdcardappcardansimclick";

    class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only non-web schemes are intercepted; returning false lets the WebView load the URL
            // itself.
            if (!url.startsWith("http://") && !url.startsWith("https://")
                    && !url.startsWith("javascript:")) {
                Intent intent = null;
                try {
                    // URI_INTENT_SCHEME parses "intent:" URIs into an Intent with data, scheme and
                    // package; a URI without a data string is left to the WebView.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent.getDataString() == null)
                        return false;
                    final Uri uri = Uri.parse(intent.getDataString());
                    // Only the parsed data URI is opened with ACTION_VIEW. The parsed intent's
                    // package is used only when no app is found.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return true;
                } catch (URISyntaxException ex) {
                    return false;
                } catch (ActivityNotFoundException e) {
                    if (intent == null)
                        return false;

                    if (handleNotFoundPaymentScheme(intent.getScheme()))
                        return true;

                    String packageName = intent.getPackage();
                    if (packageName != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + packageName)));
                        return true;
                    }

                    return false;
                }
            }
            return false;
        }

        /**
         * Compares without regard to case; returns true only when it opened a store page.
         */
        protected boolean handleNotFoundPaymentScheme(String scheme) {
            if (ISP.equalsIgnoreCase(scheme)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + PACKAGE_ISP)));
                return true;
            } else if (BANKPAY.equalsIgnoreCase(scheme)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + PACKAGE_BANKPAY)));
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // the default handling cancels the load on an invalid certificate
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Each listed code replaces the page with a local network-error message; other codes
            // leave the page as it is.
            switch (errorCode){
                case WebViewClient.ERROR_UNKNOWN:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                case WebViewClient.ERROR_AUTHENTICATION:
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_BAD_URL:
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_REDIRECT_LOOP:
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                case WebViewClient.ERROR_FILE:
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    // Stops the failing page before the error HTML is loaded in its place.
                    view.loadUrl("about:blank");
                    final String error = "<html>" +
                            "<head>" +
                                "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                                "<meta charset='utf-8'>" +
                            "</head>" +
                            "<body>" +
                                "<p style = 'margin-top:50%;width:100%' align = 'center'>네트워크가 불안정하여 서버에 연결할 수 없습니다.</p>" +
                            "</body>" +
                    "</html>";
                    view.loadData(error, "text/html; charset=utf-8", "utf-8");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * JavaScript calls reach this object on a background thread, so finish() is posted to the main
     * looper.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void closeWeb() {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }
}
