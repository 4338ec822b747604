/*
 * Shows a web page, with fullscreen video support, in a web view created in code for the address
 * passed in the url extra. onCreate puts the web view in nonVideoLayout and gives it a
 * VideoEnabledWebChromeClient built from both layouts, a loading view and the web view. Its
 * fullscreen callback sets or clears the window flags. Back presses go first to that client, then
 * to the page history, then to the activity. InsideWebViewClient routes clicked links.
 */
package com.alvenor.awards.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvenor.awards.R;
import com.alvenor.awards.utils.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity {



    private VideoEnabledWebView mwebView;


    private VideoEnabledWebChromeClient mwebChromeClient;



    @SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);


        mwebView = new VideoEnabledWebView(this);

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mwebView.setLayoutParams(layoutParameters);

        final View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = findViewById(R.id.videoLayout);
        final View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The anonymous subclass overrides onProgressChanged with an empty body, so progress
        // updates are ignored.
        mwebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mwebView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        mwebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // Entering fullscreen hides the status bar and keeps the screen awake; the
                    // else branch clears exactly these two flags again.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    // Low profile dims the system bars; SYSTEM_UI_FLAG_VISIBLE below restores them
                    // when fullscreen ends.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        WebSettings webSettings = mwebView.getSettings();

        ((RelativeLayout) nonVideoLayout).addView(mwebView);
        mwebView.setWebChromeClient(mwebChromeClient);
        mwebView.setWebViewClient(new InsideWebViewClient());

        mwebView.setHorizontalScrollBarEnabled(false);
        mwebView.setVerticalScrollBarEnabled(true);
        mwebView.setInitialScale(1);

        mwebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mwebView.setBackgroundColor(Color.TRANSPARENT);


        // setTextZoom exists from API 14, but this strict test runs it only from API 15; a value
        // of 100 means text at 100 percent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mwebView.getSettings().setTextZoom(100);
        }


        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Every load goes to the network and ignores cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultTextEncodingName("euc-kr");


        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadsImagesAutomatically(true);



        // Appends to the default agent, giving for example <default
        // agent>;<language>;AndroidAPP;package(<this app's package name>).
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";" + LocaleUtil.getLanguage() + ";AndroidAPP;package(" + getPackageName() + ")");

        // The address comes from the launching intent; the tvcast: branch below sets it this way.
        String url = getIntent().getStringExtra("url");
        mwebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        if (mwebView != null) {
            // Destroy the web view only after its zoom controls have timed out
            long interval = ViewConfiguration.getZoomControlsTimeout();
            // TimerTask runs on a background thread, so the destroy is posted back to the UI
            // thread, where WebView calls belong; super.onDestroy() has already run by then.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mwebView.destroy();
                            mwebView = null;
                        }
                    });
                }
            }, interval);

        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mwebView != null) {
            mwebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mwebView != null) {
            mwebView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The chrome client gets the first chance. Only when it returns false does back step
        // through the page history, and the activity closes once there is no history left.
        if (!mwebChromeClient.onBackPressed()) {
            if (mwebView.canGoBack()) {
                mwebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Routes link clicks: returning true means the click was handled here, and false lets the web
     * view load the URL itself.
     */
    private class InsideWebViewClient extends WebViewClient {


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            // An intent: link is parsed into an Intent; if no installed activity resolves it and
            // it names a package, a market search for that package name opens instead.
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        String packagename = intent.getPackage();
                        if (packagename != null) {
                            Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return true;
                        }
                    }
                    // Without a data URI, returning false leaves the link to the web view; with
                    // one, the link opens through a plain ACTION_VIEW intent.
                    if (intent.getDataString() == null) {
                        return false;
                    }
                    Uri uri = Uri.parse(intent.getDataString());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.d("nh", "ActivityNotFoundException : " + e.toString());
                } catch (URISyntaxException e) {
                    Log.d("nh", "URISyntaxException : " + e.toString());
                }
                // A parse failure or a missing handler is only logged, and the web view then loads
                // the link itself.
                return false;
            } else if (url.startsWith("tvcast:")) {
                try {
                    Uri uri = Uri.parse(url);

                    Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);

                    String url_param = uri.getQueryParameter("url");
                    if (url_param == null) {
                        return false;
                    }
                    intent.putExtra("url", URLDecoder.decode(url_param, "utf-8"));

                    startActivity(intent);
                    return true;
                } catch (UnsupportedEncodingException e) {
                    return false;
                }
            } else {
                // Any other link loads in this same web view, and returning true keeps the web
                // view from loading it a second time.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
