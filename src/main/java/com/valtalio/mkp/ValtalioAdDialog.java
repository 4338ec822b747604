/*
 * Shows a full-screen dialog that loads the offerwall page into a WebView and gives that page a
 * JavaScript bridge named android. The page calls mission_goto or landing_check, which store the
 * offer's fields in gotoLink and send a Volley GET to the server. When a response has ResultCode
 * 10, the handler calls back into the page's JavaScript, and the page later calls mission_run or
 * landing_goto to act on the stored fields. The checkRoot value decides whether the page can
 * scroll and what cancel does; onCreate sets it first and the page can change it later through
 * sendRoot. Closing reports CLOSE through ValtalioAwards.resultCallback, so that callback must be
 * set before the dialog is shown.
 */
package com.valtalio.mkp;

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

public class ValtalioAdDialog extends Dialog {
    private static final String TAG = "ValtalioAdDialog";
    /**
     * A first-run flag kept in private SharedPreferences under PRFS_KEY; isFirst reads it and
     * clears it.
     */
    private static final String PREFS_NAME = "valtalio_awards_prefs";
    private static final String PRFS_KEY = "valtalio_awards_first";
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout layoutLoading;
    private String deviceId;
    private String uid;
    private String googleId;
    /**
     * The page state is 0 until onCreate sets it to 1 after starting the load, and the page can
     * then set any value through sendRoot. With 1 the page can scroll and the dialog can close; 2
     * passes closing to the page's fnClose; 3 blocks closing with a toast; any other value makes
     * cancel do nothing.
     */
    private int checkRoot;

    /**
     * Holds the fields of the offer the page chose last, filled by mission_goto or landing_check
     * and read by their response handlers, mission_run and landing_goto. Slot 0 is the point value
     * or landing target, 1 is smtype, 3 is the ad type, 5 is the package name and 6 is go_market.
     * Slots 2 and 4 hold mid and aid for missions, but aid and miid for landings. Slot 7 is never
     * written here.
     */
    private String[] gotoLink = new String[8];

    /**
     * The black no-title theme makes the dialog fill the screen, and the window background is set
     * to white. The three ids are kept only to build query strings.
     */
    public ValtalioAdDialog(Context context, final String uid, String googleId, String deviceId) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        this.uid = uid;
        this.googleId = googleId;
        this.deviceId = deviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmi_award_layout_dialog);

        layoutLoading = findViewById(R.id.loading);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        // History and cache are cleared only in the first dialog since install, because isFirst
        // flips its stored flag on that first call.
        if (isFirst()) {
            webView.clearHistory();
            webView.clearCache(true);
        }
        webView.setWebViewClient(new WebViewClientClass());
        webView.addJavascriptInterface(new AndroidBridge(), "android");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Caching is turned off, so every time the dialog opens it fetches the page from the
        // server again.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        // While checkRoot is not 1, the listener consumes ACTION_MOVE so the page cannot scroll.
        // Taps still reach the page because every other action returns false.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(checkRoot == 1){
                    return false;
                }else{
                    if(event.getAction() == MotionEvent.ACTION_MOVE){
                        return true;
                    }
                }
                return false;
            }
        });

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fmi_award_anim_rotator);
        anim.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(anim);
        webView.loadUrl(getUrl());
        // checkRoot becomes 1 only after loadUrl has been issued; a later sendRoot from the page
        // can override it.
        checkRoot = 1;
    }

    /**
     * Returns true only once. The first call writes false with apply, so every later call, in this
     * dialog or any later one, returns false until the app data is cleared.
     */
    private boolean isFirst() {
        Boolean first = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PRFS_KEY, true);
        if (first) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PRFS_KEY, false);
            editor.apply();
        }
        return first;
    }

    /**
     * AD_URL already carries a query string, so the parameters join with &. Values are appended as
     * given, so a null id becomes the text null.
     */
    private String getUrl() {
        StringBuffer buffer = new StringBuffer(ValtalioConstants.AD_URL)
                .append("&uid=")
                .append(uid)
                .append("&adid=")
                .append(googleId)
                .append("&puid2=")
                .append(deviceId);
        return buffer.toString();
    }

    /**
     * Tests presence by lookup: getPackageInfo throws NameNotFoundException for an unknown
     * package, and that maps to false.
     */
    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*
    * 웹 컨트롤을 보여주기 위한 WebViewClient 오버라이드 클래스입니다.
    */
    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A mailto link goes to a mail app through ACTION_SENDTO. It is consumed even when no
            // app can take it, so the WebView never tries to load it itself.
            if (url.startsWith("mailto:")) {
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    getContext().startActivity(mailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Only the ad server's own pages stay here, with the bridge; other links go to the system.
            return ValtalioSpecialAdDialog.openLink(getContext(), view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading overlay is detached on the first finished page and the field is set to
            // null, so later page loads skip this block.
            if (layoutLoading != null) {
                RelativeLayout parent = (RelativeLayout) layoutLoading.getParent();
                parent.removeView(layoutLoading);
                layoutLoading = null;
            }
        }
    }

    /**
     * These are the methods the page script calls as android.name(...); only methods marked
     * JavascriptInterface are visible to it.
     */
    private class AndroidBridge {

        @JavascriptInterface
        public void closebox() {
            // the bridge runs on its own thread; cancel drives the WebView, so it runs on the UI thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    ValtalioAdDialog.this.cancel();
                }
            });
        }

        @JavascriptInterface
        public boolean checkpkg(String pkg) {
            return isPackageInstalled(pkg, getContext());
        }

        @JavascriptInterface
        public void dialogshow(String msg) {
            Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void sendRoot(int root) {
            // Lets the page change checkRoot. This changes whether the page can scroll in the
            // touch listener and what cancel does.
            checkRoot = root;

        }

        @JavascriptInterface
        public void mission_run() {
            // Launches the app whose package was stored in slot 5 by the last mission_goto or
            // landing_check. Nothing happens when the slot is empty or the package has no launch
            // intent.
            if (gotoLink[5] != null && !gotoLink[5].equals("")) {
                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(gotoLink[5]);
                if (intent != null) {
                    getContext().startActivity(intent);
                }
            }
        }

        @JavascriptInterface
        public void mission_goto(String smtype, String mid, String type, String aid, String package_name, String go_market, String point) {
            gotoLink[0] = point;
            gotoLink[1] = smtype;
            gotoLink[2] = mid;
            gotoLink[3] = type;
            gotoLink[4] = aid; //miid
            gotoLink[5] = package_name; //package_name
            gotoLink[6] = go_market; //go_market

            StringBuffer buffer = new StringBuffer(ValtalioConstants.MISSION_URL)
                    .append("?ad_type=")
                    .append(type)
                    .append("&aid=")
                    .append(aid)
                    .append("&mid=")
                    .append(mid)
                    .append("&uid=")
                    .append(uid)
                    .append("&adid=")
                    .append(googleId)
                    .append("&puid2=")
                    .append(deviceId)
                    .append("&smtype=")
                    .append(smtype)
                    .append("&point=")
                    .append(point);


            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, buffer.toString(), (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            try {
                                if (json.getInt("ResultCode") == 10) {
                                    webView.loadUrl("javascript:fnMissoinShow(" + gotoLink[1] + ", '" + gotoLink[4] + "', " + json.getInt("ResultPoint") + ");");
                                } else {
                                    if(json.getInt("ResultCode") == 200){
                                        Toast.makeText(getContext().getApplicationContext(), "이미 참여하였습니다.", Toast.LENGTH_SHORT).show();
                                    }else{
                                        // gotoLink[1] is read when the response arrives, so a
                                        // mission_goto or landing_check called in between changes
                                        // which message appears.
                                        if (gotoLink[1].equals("3")){
                                            Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                if (gotoLink[1].equals("3")){
                                    Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (gotoLink[1].equals("3")){
                        Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The queue is fetched with the application context, which outlives this dialog.
            VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue().add(request);
        }

        @JavascriptInterface
        public void landing_check(String smtype, String aid, String type, String miid, String package_name, String go_market) {
            Boolean result = isPackageInstalled(package_name, getContext());


            // Slot 0 is emptied first, so a landing_goto called before the response arrives finds
            // no target and does nothing.
            gotoLink[0] = ""; //landing_url
            gotoLink[1] = smtype;
            gotoLink[2] = aid;
            gotoLink[3] = type;
            gotoLink[4] = miid;
            gotoLink[5] = package_name;
            gotoLink[6] = go_market;

            if (result) {
                Toast.makeText(getContext().getApplicationContext(), "이미 앱이 설치되어 있습니다.", Toast.LENGTH_LONG).show();
                return;
            } else {
                StringBuffer buffer = new StringBuffer(ValtalioConstants.LANDING_URL)
                        .append("?ad_type=")
                        .append(type)
                        .append("&aid=")
                        .append(miid)
                        .append("&mid=")
                        .append(aid)
                        .append("&uid=")
                        .append(uid)
                        .append("&adid=")
                        .append(googleId)
                        .append("&puid2=")
                        .append(deviceId)
                        .append("&deviceModel=")
                        .append(DeviceInfo.getModel())
                        .append("&carrier=")
                        .append(DeviceInfo.getCarrier(getContext()))
                        .append("&cParam1=")
                        .append(DeviceInfo.getAndroidId(getContext()))
                        .append("&cParam2=")
                        .append(DeviceInfo.getVersion());


                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, buffer.toString(), (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                try {
                                    if (json.getInt("ResultCode") == 10) {
                                        gotoLink[0] = json.getString("LandingURL");
                                        webView.loadUrl("javascript:fnReadShow();");
                                    } else {
                                        if(json.getInt("ResultCode") == 2000){
                                            if(gotoLink[1].equals("3") || gotoLink[1].equals("4")) {
                                                gotoLink[0] = "market://details?id=" + gotoLink[5];
                                                webView.loadUrl("javascript:fnReadShow();");
                                            }else{
                                                Toast.makeText(getContext().getApplicationContext(), "이미 광고에 참여하셨습니다.", Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getContext().getApplicationContext(), "광고에 참여할 수 없는 기기 입니다.", Toast.LENGTH_SHORT).show();
                                        }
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
        public void landing_goto() {
            if (gotoLink[0] != null && !gotoLink[0].equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoLink[0]));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                if (gotoLink[6].equals("1") || gotoLink[6].equals("5")) {
                    ValtalioAwards.installCheck(gotoLink[3], gotoLink[4], gotoLink[5], gotoLink[2]);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppCheckScheduler.startScheduler(ValtalioAwards.context);
                    }
                }
            }
        }

        @JavascriptInterface
        public void copytext(String str) {
            // The clipboard service implements the legacy android.text.ClipboardManager, so this
            // cast holds. A one-button AlertDialog then confirms the copy.
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.setMessage("클립보드에 복사되었습니다.");
            alert.show();
        }
        @JavascriptInterface
        public void share(String url, String subject)
        {
            // Sends the URL as plain text through a system chooser, with the subject and a fixed
            // title attached.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Intent.EXTRA_SUBJECT,subject);	// 제목
            intent.putExtra(Intent.EXTRA_TEXT, url);			// 공유할 textData
            intent.putExtra(Intent.EXTRA_TITLE, "공유하기");
            intent.setType("text/plain");
            getContext().startActivity(Intent.createChooser(intent, "공유하기"));
        }
    }

    @Override
    public void cancel() {
        String[] outMessage = new String[5];
        if(checkRoot == 1) {
            ValtalioAwards.resultCallback.onCallback(ValtalioAwards.AlertCode.CLOSE, 0, outMessage, getContext());
            super.cancel();
        }else if(checkRoot == 2){
            webView.loadUrl("javascript:fnClose();");
        }else if(checkRoot == 3){
            Toast.makeText(getContext().getApplicationContext(), "앱실행 버튼을 클릭하여 주십시오.", Toast.LENGTH_LONG).show();
        }

    }
}
