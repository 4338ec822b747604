/*
 * Runs an exchange screen that turns the user's fan points into voting tickets, chaining
 * FanpointOpenApi calls before any exchange can happen. onCreate reads the stored login values and
 * initializes the shared FanpointOpenApi instance, then checks the account with getUserInfo:
 * result code 10200 shows the signup WebView, 0 goes straight to login, and any other result
 * closes the screen. When the signup page calls showMypoint through the JavaScript bridge, the
 * WebView is hidden and login runs, then getUserInfo fills the spinner from the returned vote
 * list, and connectMe then shows the point total from the app's HttpApi server. Pressing exchange
 * checks the spinner choice, confirms it in a dialog, sends the request through
 * HttpApi.exchangeFanpoint, and then reloads the list and points through the same getUserInfo
 * path. Most failure branches show a toast and call finish().
 */
package com.alvenor.awards.charge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.ixleren.fanpoint.openapi.FanpointOpenApi;
import com.ixleren.fanpoint.openapi.service.GetUserInfoRequest;
import com.ixleren.fanpoint.openapi.service.GetUserInfoResponse;
import com.ixleren.fanpoint.openapi.service.LoginRequest;
import com.ixleren.fanpoint.openapi.service.LoginResponse;
import com.ixleren.fanpoint.openapi.service.LogoutRequest;
import com.ixleren.fanpoint.openapi.service.LogoutResponse;
import com.ixleren.fanpoint.openapi.service.ResponseCallback;
import com.ixleren.fanpoint.openapi.service.VoteInfo;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.OSUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 팬포인트 투표권 교환 액티비티 - 팬포인트 API로부터 받아온 교환 목록을 표시하고, 선택한 항목을 소리바다 서버에 교환 신청한다.
 */
public class ChargeFanpointActivity extends BaseActivity implements FanpointJS {
    private final static String TAG = "ChargeFanpointActivity";

    /**
     * Default SharedPreferences, read once in onCreate to get the email, phone number, country
     * code and user code that every request sends.
     */
    private SharedPreferences mPref;

    // 내 FP가 표시
    private FanpointInfoFragment mfragFanpointInfo;

    // 팬포인트 회원가입 / 로그인
    private LinearLayout mlayoutWebView;
    /**
     * Used from the UI thread and from the JavaScript bridge; onDestroy sets it to null only after
     * a delayed destroy.
     */
    private WebView mwebview = null;
    private View mbtnBackward = null;
    private View mbtnForeward = null;
    private View mbtnClose = null;

    // 스피너 관련 변수
    private AppCompatSpinner mspnVotingTicket = null;
    /**
     * A new adapter is made on each user-info success, so the spinner goes back to its first entry
     * after every refresh.
     */
    private ArrayAdapter<String> madtSpinner = null;

    // 스피너 표시용 문자열 변수 목록
    private ArrayList<String> malistVoteString = null;
    // 교환 상품 리스트
    private ArrayList<VoteInfo> malistVoteInfo = null;

    /** 교환을 할 유저 이메일 */
    private String msUserEmail = "";

    /** 교환을 할 유저 국제전화번호 */
    private String msUserPhoneNumber = "";

    /** 교환을 할 유저의 국가코드 문자열 */
    private String msUserCountryCodeString = "";

    /** 교환을 위한 usercode */
    private String msUserCode = "";

    /** 다이얼로그에 출력할 티켓 이름 */
    private String msTicketTitle = "";

    /** 다이얼로그에 출력할 티켓 포인트 */
    private String msTicketPoint = "";

    /** 교환 상품 선택한 위치 */
    private int miSelectedVoteInfoPosition = 0;

    /**
     * The screen closes early when the stored email or user code is empty; otherwise it
     * initializes the API and starts the signup check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_fanpoint);
        setTopBar(getString(R.string.title_fanpoint), ICON_TYPE.BACK, ICON_TYPE.NONE);

        // 이벤트 리스너 설정
        findViewById(R.id.btnExchangeFanPoint).setOnClickListener(mClickListener);
        findViewById(R.id.imgFanPointBanner).setOnClickListener(mClickListener);

        mlayoutWebView = findViewById(R.id.layoutWebView);
        mbtnBackward = findViewById(R.id.btnBackward);
        mbtnBackward.setOnClickListener(mClickListener);
        mbtnForeward = findViewById(R.id.btnForeward);
        mbtnForeward.setOnClickListener(mClickListener);
        mbtnClose = findViewById(R.id.btnClose);
        mbtnClose.setOnClickListener(mClickListener);

        // 웹뷰
        mwebview = findViewById(R.id.webView);
        // 웹세팅, 웹크롬클라이언트 및 웹뷰클라이언트 설정
        // Activity 를 Javascript 의 window 객체에서 멤버 method 의 interface 객체로 추가한다.
        mwebview.getSettings().setJavaScriptEnabled(true);
        mwebview.setWebChromeClient(new WebChromeClient());
        mwebview.setWebViewClient(new WebViewClient());
        // Registers this activity as window.Fanpoint in the page, so the signup page can call
        // showMypoint and closeWebview.
        mwebview.addJavascriptInterface(this, "Fanpoint");
        // Fixes text zoom at 100% so the signup page does not scale with the system font size.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            mwebview.getSettings().setTextZoom(100);

        // 내 FP 정보 표시
        mfragFanpointInfo = (FanpointInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragFanpointInfo);
        // Shows 0 until the connectMe response sets the real point total.
        mfragFanpointInfo.setMyPoints("0");
        mfragFanpointInfo.setVisibleExchangeableFanpoint(false);

        // 투표권 교환 스피너
        mspnVotingTicket = findViewById(R.id.spnVotingTicket);

        // 사용자 정보 얻어서 요청
        mPref = PreferenceManager.getDefaultSharedPreferences(ChargeFanpointActivity.this);
        msUserEmail = mPref.getString("com.alvenor.awards.UserEmailAddress", "");
        msUserPhoneNumber = mPref.getString("com.alvenor.awards.PhoneNumber", "");
        msUserCountryCodeString = mPref.getString("com.alvenor.awards.CountryCodeString", "");
        msUserCode = mPref.getString("com.alvenor.awards.UserCode", "");

        // Both email and user code are required; returning here before initialize also makes
        // onDestroy skip the logout call under the same check.
        if ("".equals(msUserEmail) || "".equals(msUserCode)) {
            // 로그인 정보가 없으면 로그인 하라고 토스트를 표시
            AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_need_login);
            finish();
            return;
        }

        // 전화번호는 국제번호(+)가 붙어오기 때문에 +을 제거해 줌
        msUserPhoneNumber = msUserPhoneNumber.replaceAll("\\+", "");

        // 팬포인트 관련 초기화
        FanpointOpenApi.Mode fanpointMode = FanpointOpenApi.Mode.Product;
        // Any value other than "develop" keeps Product mode.
        if (getString(R.string.key_fanpoint_mode).equals("develop"))
            fanpointMode = FanpointOpenApi.Mode.Develop;
        // Must run before the getInstance() calls that checkSignupFanPoint and the later steps
        // make.
        FanpointOpenApi.initialize(this, getString(R.string.key_fanpoint_productKey), getString(R.string.key_fanpoint_accessKey), fanpointMode);

        // 스피너 표시 데이터 생성
        malistVoteString = new ArrayList<String>();

        // Starts the callback chain; every later step is triggered from a response callback, not
        // from this method.
        checkSignupFanPoint();
    }

    @Override
    public void onBackPressed() {
        // While the signup WebView is shown, back moves through the page history, and the activity
        // only closes when there is no page left to go back to.
        if (mlayoutWebView.getVisibility() == View.VISIBLE) {
            if (mwebview.canGoBack()) {
                mwebview.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Logs out of the Fanpoint API and schedules a delayed destroy of the WebView.
     */
    @Override
    public void onDestroy() {
        // Logout is sent with the stored email on every destroy after onCreate initialized the
        // API (it returns before that without login info). Its result is ignored.
        if (!"".equals(msUserEmail) && !"".equals(msUserCode)) {
            LogoutRequest logoutRequest = new LogoutRequest();
            logoutRequest.setEmail(msUserEmail);

            FanpointOpenApi.getInstance().logout(logoutRequest, mFanpointResponseLogout);
        }

        if (mwebview != null) {
            // ZoomControl 이 사라지는 지연시간이 지난 후에 webview 를 destroy 한다.
            long iZoomControlTimeout = ViewConfiguration.getZoomControlsTimeout();
            // The Timer runs its task on a background thread, so the destroy is posted back with
            // runOnUiThread because WebView calls must run on the UI thread.
            Timer closeChildViewTimer = new Timer();
            closeChildViewTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mwebview.destroy();
                            mwebview = null;
                        }
                    });
                }
            }, iZoomControlTimeout);
        }

        // Runs right away, before the scheduled WebView destroy.
        super.onDestroy();
    }

    /** 이벤트 리스너 모음 */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBackward:
                    if (mwebview.canGoBack()) {
                        mwebview.goBack();
                    }
                    break;

                case R.id.btnForeward:
                    if (mwebview.canGoForward()) {
                        mwebview.goForward();
                    }
                    break;

                case R.id.btnClose:
                    finish();
                    break;

                case R.id.btnExchangeFanPoint:
                    int iPosition = mspnVotingTicket.getSelectedItemPosition();
                    if (validData(iPosition)) {
                        // Spinner entry 0 is the placeholder prompt, so the list index is one less
                        // than the position: choosing position 3 reads malistVoteInfo.get(2).
                        miSelectedVoteInfoPosition = iPosition - 1;
                        VoteInfo item = malistVoteInfo.get(miSelectedVoteInfoPosition);
                        msTicketTitle = getString(R.string.fan_point_vote_info, item.getName());
                        // Title and point text are kept in fields so the success dialog can show
                        // the same text after the server replies.
                        msTicketPoint = getString(R.string.my_point_info_my_points, Long.toString(item.getPoint()));
                        Log.d(TAG, "msTicketPoint : " + msTicketPoint);
                        // Only the exchange button has a listener; cancel passes null, so it just
                        // closes the dialog.
                        AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this, getString(R.string.alert_question_fan_point, msTicketTitle, msTicketPoint),
                                getString(R.string.alert_exchange), exchangeClickListener, getString(R.string.alert_cancel), null);
                    }
                    break;

                case R.id.imgFanPointBanner:
                    OSUtil.runFanPointApp(ChargeFanpointActivity.this);
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener exchangeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Uses the index saved when the dialog opened; this relies on malistVoteInfo not being
            // replaced between opening the dialog and tapping exchange.
            VoteInfo selectedItem = malistVoteInfo.get(miSelectedVoteInfoPosition);
            connectExchangePoint(selectedItem.getNum());
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // WebView 와 상호작용하는 자바스크립트 인터페이스 멤버
    // ///////////////////////////////////////////////////////////////////////
    @Override
    @JavascriptInterface
    public void showMypoint(String userId, String msg) {
        // JavaScript bridge calls do not arrive on the UI thread, so the view work is posted to
        // the WebView's thread.
        mwebview.post(new Runnable() {
            @Override
            public void run() {
                // 회원가입/로그인이 끝난 후 회원가입/로그인창을 감춘다
                getSupportActionBar().show();
                mlayoutWebView.setVisibility(View.GONE);

                // After signup ends in the page, the flow continues the same way as for an
                // existing member.
                loginFanPoint();
            }
        });
    }

    @JavascriptInterface
    public void closeWebview() {
        // Posted like showMypoint so finish() runs on the UI thread.
        mwebview.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////
    // 팬포인트 회원가입 및 팬포인트 관련 함수
    // ///////////////////////////////////////////////////////////////////////
    private ResponseCallback<GetUserInfoResponse> mFanpointResponseCheckSignup = new ResponseCallback<GetUserInfoResponse>() {
        @Override
        public void onResponse(GetUserInfoResponse response) {
            // A null response is handled the same way as onFailure: a generic error toast, then
            // the screen closes.
            if (response == null) {
                AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);

                finish();
                return;
            }

            int code = response.getCode();
            Log.d(TAG, "mFanpointResponseCheckSignup. code : " + code);
            switch (code) {
                // Code 10200 sends the user to the signup WebView; 0 means an account exists and
                // login runs next.
                case 10200:
                    // 회원가입 필요함
                    signupFanPoint();
                    break;
                case 0:
                    // 성공(회원가입 된 상태)
                    loginFanPoint();
                    break;
                default:
                    // 에러 발생
                    AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
                    finish();
                    break;
            }
        }

        @Override
        public void onFailure() {
            Log.d(TAG, "mFanpointResponseCheckSignup. failure");
            AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
            finish();
        }
    };

    private ResponseCallback<LoginResponse> mFanpointResponseLogin = new ResponseCallback<LoginResponse>() {
        @Override
        public void onResponse(LoginResponse response) {
            if (response == null) {
                AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
                finish();
                return;
            }

            int code = response.getCode();
            Log.d(TAG, "mFanpointResponseLogin. code : " + code);
            switch (code) {
                // Only code 0 continues the chain; it loads the vote list and user info.
                case 0:
                    // 로그인 성공. 사용자 정보 얻어옴
                    getFanPointUserInfo();
                    break;
                default:
                    // 에러 발생
                    AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
                    finish();
                    break;
            }
        }

        @Override
        public void onFailure() {
            Log.d(TAG, "mFanpointResponseLogin. failure");
            AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
            finish();
        }
    };

    private ResponseCallback<GetUserInfoResponse> mFanpointResponseUserInfo = new ResponseCallback<GetUserInfoResponse>() {
        @Override
        public void onResponse(GetUserInfoResponse response) {
            if (response == null) {
                AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
                finish();
                return;
            }

            int code = response.getCode();
            Log.d(TAG, "mFanpointResponseUserInfo. code : " + code);
            switch (code) {
                case 0:
                    // 정보 얻음.
                    malistVoteInfo = response.getVoteInfos();
                    malistVoteString.clear();
                    miSelectedVoteInfoPosition = 0;
                    // The prompt always takes slot 0, so a list of two tickets gives three spinner
                    // entries, and validData accepts only positions 1 and 2.
                    malistVoteString.add(getString(R.string.fan_point_select_voting_ticket));
                    if (malistVoteInfo != null && malistVoteInfo.size() > 0) {
                        VoteInfo item;
                        int count = malistVoteInfo.size();
                        for (int i = 0; i < count; i++) {
                            item = malistVoteInfo.get(i);
                            malistVoteString.add(getString(R.string.fan_point_vote_info, item.getName()) + " "
                                    + getString(R.string.my_point_info_my_points, Long.toString(item.getPoint())));
                        }
                    }

                    madtSpinner = new ArrayAdapter<String>(ChargeFanpointActivity.this, R.layout.view_spinner, malistVoteString);
                    mspnVotingTicket.setAdapter(madtSpinner);
                    // The point total is requested only after the vote list has loaded, both at
                    // first load and after each exchange.
                    connectMe();
                    break;
                default:
                    // 에러 발생
                    AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
                    finish();
                    break;
            }
        }

        @Override
        public void onFailure() {
            Log.d(TAG, "mFanpointResponseUserInfo. failure");
            AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
            finish();
        }
    };

    /**
     * Logout results are not acted on, because this callback can arrive after the activity has
     * closed.
     */
    private ResponseCallback<LogoutResponse> mFanpointResponseLogout = new ResponseCallback<LogoutResponse>() {
        @Override
        public void onResponse(LogoutResponse response) {

        }

        @Override
        public void onFailure() {

        }
    };

    /** 팬포인트 회원가입 체크 */
    private void checkSignupFanPoint() {
        GetUserInfoRequest subRequest = new GetUserInfoRequest();
        subRequest.setEmail(msUserEmail);
        subRequest.setPhone(msUserPhoneNumber);
        subRequest.setCountryCode(msUserCountryCodeString);

        FanpointOpenApi fpapi = FanpointOpenApi.getInstance();
        // Each of the three request methods clears the listener on the shared instance before its
        // call.
        fpapi.setListener(null);
        fpapi.getUserInfo(subRequest, mFanpointResponseCheckSignup);
    }

    /** 팬포인트 회원가입 */
    private void signupFanPoint() {
        // 받아온 정보를 설정
        getSupportActionBar().hide();
        mlayoutWebView.setVisibility(View.VISIBLE);
        // Keeps the soft keyboard hidden when the signup page first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Loads the signup page into the WebView, prefilled with the stored email, phone number
        // (without its plus signs) and country code.
        FanpointOpenApi.getInstance().signUp(mwebview, msUserEmail, msUserPhoneNumber, msUserCountryCodeString);
    }

    /** 팬포인트 로그인 */
    private void loginFanPoint() {
        LoginRequest subRequest = new LoginRequest();
        // Login sends only the email; the phone and country code are used only by the getUserInfo
        // requests.
        subRequest.setEmail(msUserEmail);

        FanpointOpenApi fpapi = FanpointOpenApi.getInstance();
        fpapi.setListener(null);
        fpapi.login(subRequest, mFanpointResponseLogin);
    }

    /** 팬포인트의 유저정보 얻음 */
    private void getFanPointUserInfo() {
        GetUserInfoRequest subRequest = new GetUserInfoRequest();
        subRequest.setEmail(msUserEmail);
        subRequest.setPhone(msUserPhoneNumber);
        subRequest.setCountryCode(msUserCountryCodeString);

        FanpointOpenApi fpapi = FanpointOpenApi.getInstance();
        fpapi.setListener(null);
        // The success callback rebuilds the spinner and then calls connectMe, so calling this
        // again also refreshes the point total.
        fpapi.getUserInfo(subRequest, mFanpointResponseUserInfo);
    }

    /**
     * Returns true only when a real ticket is selected, and shows an error dialog for each case it
     * rejects.
     */
    private boolean validData(int position) {
        // A null or empty list means nothing can be exchanged, whatever the spinner position is.
        if (malistVoteInfo == null || malistVoteInfo.size() == 0) {
            AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this, R.string.alert_error_empty_list);
            return false;
        }

        // Position 0 is the placeholder prompt; positions above the list size are also rejected.
        if (position <= 0 || position > malistVoteInfo.size()) {
            AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this, R.string.alert_error_no_selected_item);
            return false;
        }

        return true;
    }

    // ///////////////////////////////////////////////////////////////////////
    // 소리바다 서버 통신 함수 및 하위 ResponseOkListener, 수신 성공 callback
    // ///////////////////////////////////////////////////////////////////////
    /** 소리바다 FP 갯수 얻음 */
    private void connectMe() {
        // Requests the account's point total from the app's HttpApi server rather than from
        // FanpointOpenApi.
        HttpApi.me(ChargeFanpointActivity.this, mResponseMeOkConnectListener);
    }

    // FP 갯수 얻음
    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // Expects a body like {"data":{"Point":...}}; getString also accepts a numeric
                // Point and returns it as text.
                JSONObject jsonData = jsonObject.getJSONObject("data");

                String sTotalPoint = jsonData.getString("Point");
                mfragFanpointInfo.setMyPoints(sTotalPoint);
            } catch (Exception e) {
                // A missing "data" or "Point" key throws a JSONException, which is shown as an
                // unknown-error dialog instead of updating the points.
                AlertDialogManager.unknownErrorAlertDialog(ChargeFanpointActivity.this, e);
            }
        }
    };

    /**
     * 소리바다 보유한 FanPoint 투표권 교환 신청
     *
     * @param iNum 신청하기 번호
     */
    private void connectExchangePoint(long iNum) {
        // Sends the selected ticket's num from VoteInfo.getNum() together with the user's email.
        HttpApi.exchangeFanpoint(ChargeFanpointActivity.this, iNum, msUserEmail, mResponseExchangePointOkConnectListener);
    }

    // 교환 신청
    private DefaultHttpApi.ResponseSuccessListener mResponseExchangePointOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // The success dialog is shown without reading the response body, and it uses the
                // title and point text saved when the exchange button was pressed.
                AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this, getString(R.string.alert_fan_point_exchange_success, msTicketTitle, msTicketPoint));

                // FP 정보 새로 얻음
                getFanPointUserInfo();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargeFanpointActivity.this, e);
            }
        }
    };
}
