/*
 * Shows the special ad wall as a full-screen dialog hosting a WebView that loads the ad server
 * page with the user's ids. The page calls back through the JavaScript bridge named "android".
 * Through it the page can launch or check apps, request mission and landing data, open landing
 * links, copy text, share, and set checkRoot, which decides what cancel (back) does. The slots of
 * gotoLink carry ids and links between bridge calls, so landing_check must precede landing_goto
 * and mission_goto must precede mission_run. Links are kept inside the WebView only when they
 * point to the same host as SPECIAL_AD_URL; other links go to the system.
 */
package com.valtalio.mkp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ValtalioSpecialAdDialog extends Dialog {
    private static final String TAG = ValtalioSpecialAdDialog.class.getSimpleName();
    private ProgressBar progressBar;
    private WebView webView;
    private RelativeLayout layoutLoading;
    private String uid;
    private String googleId;
    private String deviceId;

    /**
     * Slots: 0 holds the point value from mission_goto, or the landing link from landing_check. 1
     * is smType, 2 mid, 3 adType, 4 aid, 5 packageName. Slot 6 holds extra from mission_goto, or
     * point from landing_check. Slot 7 is never written.
     */
    private String gotoLink[] = new String[8];

    /**
     * Set to 1 once the page starts loading. After that only the page changes it, through
     * sendRoot. cancel and the touch listener both read it.
     */
    private int checkRoot;

    private static final String PREFS_NAME = "valtalio_awards_prefs";
    private static final String PRFS_KEY = "valtalio_awards_first";

    public ValtalioSpecialAdDialog(Context context, String uId, String gId, String dId) {
        // Full-screen theme with no title bar; the white background below shows while the page
        // loads.
        super(context , android.R.style.Theme_Black_NoTitleBar );

        getWindow().setBackgroundDrawable( new ColorDrawable(Color.WHITE));

        this.uid = uId;
        this.googleId = gId;
        this.deviceId = dId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fmi_award_layout_dialog);

        layoutLoading = findViewById(R.id.loading);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        // isFirst returns true once per install, because it writes false as it reads. Only the
        // first dialog ever clears the WebView history and cache.
        if(isFirst()){
            webView.clearHistory();
            webView.clearCache(true);
        }

        webView.setWebViewClient(new WebViewClientClass());
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setAppCacheEnabled(false);
        // Together with disabling the app cache, this makes every load fetch the page from the
        // server again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In state 1 touches pass through normally. In any other state drag moves are
                // consumed, so the page cannot be scrolled while taps still work.
                if (checkRoot == 1 ) return false;

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        Animation anim= AnimationUtils.loadAnimation(getContext(), R.anim.fmi_award_anim_rotator);
        anim.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(anim);

        webView.loadUrl(getUrl());
        // Set after loadUrl so the dialog starts in the normal closable state. The page may later
        // switch it through sendRoot.
        checkRoot = 1;

    }

    private boolean isFirst(){
        Boolean first;
        // A missing key counts as first; a stored false makes every later call return false.
        first = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PRFS_KEY, true);

        if (first) {
            SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PRFS_KEY, false);
            editor.apply();
        }

        return first;
    }

    private String getUrl(){
        // Parameters are appended with '&', after whatever SPECIAL_AD_URL already holds, and
        // without URL encoding.
        StringBuffer url = new StringBuffer(ValtalioConstants.SPECIAL_AD_URL).append("&uid=").append(uid)
                .append("&adid=").append(googleId).append("&puid2=").append(deviceId);
        return  url.toString();
    }


    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only false case.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void cancel() {
        // State 1 reports CLOSE to the result callback and closes. State 2 asks the page to close
        // itself through fnClose. State 3 only shows a toast telling the user to press the app-run
        // button. Any other state ignores back.
        if(this.checkRoot == 1) {
            ValtalioAwards.resultCallback.onCallback(ValtalioAwards.AlertCode.CLOSE, 0 , new String[5], getContext());
            super.cancel();
        } else if (checkRoot == 2) {
            webView.loadUrl("javascript:fnClose();");
        }  else if (checkRoot == 3) {
            Toast.makeText(getContext().getApplicationContext(), "앱실행 버튼을 클릭하여 주십시오.", Toast.LENGTH_LONG).show();
        }
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void closebox() {
            // the bridge runs on its own thread; cancel drives the WebView, so it runs on the UI thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            });
        }

        @JavascriptInterface
        public boolean checkpkg(String packageName) {
            // Lets the page ask whether a package is installed before it shows an offer.
            return isPackageInstalled(packageName, getContext());
        }

        @JavascriptInterface
        public void dialogshow(String text){
            Toast.makeText(getContext().getApplicationContext(),text,Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void sendRoot(int root) {
            // Takes any integer. Only 1, 2 and 3 change how cancel behaves.
            checkRoot = root;
        }

        @JavascriptInterface
        public void mission_run(){
            // Launches the package stored by the last mission_goto or landing_check. An empty
            // slot, or a package with no launch intent, does nothing.
            if(gotoLink[5] != null && !gotoLink[5].equals("")){
                PackageManager pm = getContext().getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(gotoLink[5]);
                if (intent != null) getContext().startActivity(intent);
            }
        }

        @JavascriptInterface
        public void mission_goto(String smType, String mid, String adType, String aid, String packageName, String extra, String point){
            // The slots are stored before the request so the response listeners can read smType
            // and aid. A later mission_goto or landing_check overwrites them.
            gotoLink[0] = point; gotoLink[1] = smType; gotoLink[2] = mid; gotoLink[3] = adType; gotoLink[4] = aid;
            gotoLink[5] = packageName; gotoLink[6] = extra;
            StringBuffer missionUrl = new StringBuffer(ValtalioConstants.MISSION_URL).append("?ad_type=").append(adType).append("&aid=")
                    .append(aid).append("&mid=").append(mid).append("&uid=").append(uid).append("&adid=")
                    .append(googleId).append("&puid2=").append(deviceId).append("&smtype=").append(smType)
                    .append("&point=").append(point);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, missionUrl.toString(), (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Volley delivers responses on the main thread, so the WebView can
                                // be driven here. With smType "3", aid "A1" and ResultPoint 50,
                                // the call is javascript:fnMissoinShow(3, 'A1', 50);, with smType
                                // unquoted and aid quoted.
                                if (response.getInt("ResultCode") == 10){
                                    webView.loadUrl("javascript:fnMissoinShow(" + gotoLink[1] + ", '" + gotoLink[4] + "', " + response.getInt("ResultPoint") + ");");
                                }
                                else if (response.getInt("ResultCode") == 200){
                                    Toast.makeText(getContext().getApplicationContext(), "이미 참여하였습니다.", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    if(gotoLink[1].equals("3")) Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                    else Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                if(gotoLink[1].equals("3")) Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                else Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(gotoLink[1].equals("3")) Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                    else Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                }
            });

            VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue().add(request);
        }

        @JavascriptInterface
        public void landing_check(String smType, String mid, String adType, String aid, String packageName, String point){

            // Checked first, because an app that is already installed gets only a toast and no
            // request to the server.
            Boolean IsInstalled = isPackageInstalled(packageName, getContext());
            // Cleared so a landing link from an earlier offer cannot be opened by landing_goto
            // before this offer's response arrives.
            gotoLink[0] = "";
            gotoLink[1] = smType;
            gotoLink[2] = mid;
            gotoLink[3] = adType;
            gotoLink[4] = aid;
            gotoLink[5] = packageName;
            // Slot 6 takes point here. landing_goto tests it for "1" or "5" to decide whether to
            // register an install check.
            gotoLink[6] = point;

            if (IsInstalled) {
                Toast.makeText(getContext().getApplicationContext(),"이미 앱이 설치되어 있습니다.",Toast.LENGTH_LONG).show();
            } else {
                StringBuffer landingUrl = new StringBuffer("https://ad.example/app/common/landing.php").append("?ad_type=").append(adType).append("&aid=").append(aid).append("&mid=").append(mid).append("&uid=")
                        .append(uid).append("&adid=").append(googleId).append("&puid2=").append(deviceId) .append("&deviceModel=").append(DeviceInfo.getModel())
                        .append("&carrier=").append(DeviceInfo.getCarrier(getContext())).append("&cParam1=").append(DeviceInfo.getAndroidId(getContext())).append("&cParam2=").append(DeviceInfo.getVersion());
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, landingUrl.toString(), (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // ResultCode 10 stores the server's LandingURL and tells the
                                    // page it can show the read step. ResultCode 2000 uses a Play
                                    // Store link for smType "3" or "4" and otherwise reports prior
                                    // participation. Any other code marks the device as
                                    // ineligible.
                                    if (response.getInt("ResultCode") == 10){
                                        gotoLink[0] = response.getString("LandingURL");
                                        webView.loadUrl("javascript:fnReadShow();");
                                    }
                                    else if (response.getInt("ResultCode") == 2000){
                                        if(gotoLink[1].equals("3") || gotoLink[1].equals("4")) {
                                            gotoLink[0] = "market://details?id=" + gotoLink[5];
                                            webView.loadUrl("javascript:fnReadShow();");
                                        } else
                                            Toast.makeText(getContext().getApplicationContext(), "이미 광고에 참여하셨습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(getContext().getApplicationContext(), "광고에 참여할 수 없는 기기 입니다.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(getContext().getApplicationContext(), "광고에 참여에 실패하였습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getContext().getApplicationContext(), "광고에 참여에 실패하였습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                    }
                });

                VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue().add(request);
            }
        }

        @JavascriptInterface
        public void landing_goto(){
            // Does nothing until landing_check has stored a non-empty link. A missing handler for
            // the link is only logged.
            if(gotoLink[0] != null && !gotoLink[0].equals("")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoLink[0]));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                // Only these two point values register the offer for an install check. On Android
                // O and later they also start AppCheckScheduler, which uses the app-wide context
                // because the dialog may be gone by then.
                if (gotoLink[6].equals("1") || gotoLink[6].equals("5")) {
                    ValtalioAwards.installCheck(gotoLink[3],gotoLink[4],gotoLink[5],gotoLink[2]);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        AppCheckScheduler.startScheduler(ValtalioAwards.context);
                }

            }
        }

        @JavascriptInterface
        public void copytext(String textToCopy){
            // Uses the older android.text ClipboardManager, whose setText takes plain text.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(textToCopy);
            AlertDialog.Builder builer = new AlertDialog.Builder(getContext());
            builer.setNegativeButton("확인",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dialog.dismiss();
                }
            });
            builer.setMessage("클립보드에 복사되었습니다.");
            // The confirmation dialog uses the dialog's context, so it shows above the ad wall.
            builer.show();
        }

        @JavascriptInterface
        public void share(String msg, String title){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.putExtra(Intent.EXTRA_TITLE, "공유하기");
            intent.setType("text/plain");
            // The chooser lets the user pick the target app every time instead of using a default
            // handler.
            getContext().startActivity(Intent.createChooser(intent, "공유하기"));
        }
    }

    private class WebViewClientClass extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // mailto links go to an email app through ACTION_SENDTO. True is returned even when no
            // handler exists, so the WebView never tries to load them.
            if(url.startsWith("mailto:")){
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            return openLink(getContext(), view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(layoutLoading != null){
                ((RelativeLayout)layoutLoading.getParent()).removeView(layoutLoading);
                layoutLoading = null;
            }
        }
    }

    /** Keeps a page of the ad server in the wall's WebView, with the bridge, and opens any other link in the system. */
    static boolean openLink(Context context, WebView view, String url) {
        // openLink always returns true, so the WebView never navigates on its own. Either it loads
        // the page here or it hands the link to the system.
        if (isAdServerPage(url)) {
            view.loadUrl(url);
            return true;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /** Whether the link is a page of the ad server, which serves every wall; only those stay in a wall's WebView. */
    static boolean isAdServerPage(String url) {
        Uri base = Uri.parse(ValtalioConstants.SPECIAL_AD_URL);
        Uri target = Uri.parse(url);
        String baseHost = base.getHost();
        String scheme = target.getScheme();
        // A URL without a scheme, such as a relative one, or a base without a host never counts as
        // an ad server page.
        if (baseHost == null || scheme == null) return false;
        boolean schemeOk = scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase(base.getScheme());
        return schemeOk && baseHost.equalsIgnoreCase(target.getHost());
    }
}
