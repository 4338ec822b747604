/*
 * Runs the login screen: an email and password form plus Naver, Facebook, Google and Twitter
 * sign-in buttons. Each provider yields an id and email. Those values are kept in fields, and the
 * server is asked whether that account is already a member. Members log in straight away. Others
 * first fetch the terms and pass through UserAgreeActivity, and the login call is made when that
 * screen returns OK. Every successful login stores the access token and email in default
 * SharedPreferences, then calls the me endpoint. The screen then finishes, opening
 * PhoneAuthActivity first unless the stored phone-auth flag is "Y".
 */
package com.alvenor.awards.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.fcm.MyFirebaseInstanceIDService;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Every network reply arrives through a DefaultHttpApi.ResponseSuccessListener field. Those
 * replies, and the startActivityForResult results routed through onActivityResult, are what move
 * the flow along. The ms* fields carry the external account across those asynchronous steps.
 */
public class LoginActivity extends BaseActivity {


    /**
     * Indexes into arrLoginInfo, the R.array.login_info resource. The string at that index is sent
     * to the server as the external login type; for example, a Google login sends arrLoginInfo[2].
     * The email index is declared here but is not read in this class.
     */
    public static final int LOGIN_INFO_EMAIL    = 0;
    public static final int LOGIN_INFO_NAVER    = 1;
    public static final int LOGIN_INFO_GOOGLE   = 2;
    public static final int LOGIN_INFO_FACEBOOK = 3;
    public static final int LOGIN_INFO_TWITTER  = 4;

    private static final String TAG = "LoginActivity";

    /**
     * Distinct request codes let onActivityResult tell the terms agreement, Google sign-in and
     * Twitter results apart.
     */
    private static final int REQUEST_CODE_USER_AGREE            = 1000;
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN        = 1001;
    private static final int REQUEST_CODE_TWITTER_LOGIN         = 1002;

    /**
     * Shown to the user inside the alert_denied_sns_permission message when a provider gives no id
     * or no email. The email string is also the Facebook read permission requested in
     * initLoginFacebook.
     */
    private static final String PERMISSION_DISPLAY_USER_ID   = "user id";
    private static final String PERMISSION_DISPLAY_EMAIL     = "email";

    private EditText medtEmail;
    private EditText medtPassword;
    private Button mbtnLoginEmail;
    private TextView mtxtSignUpEmail;
    private TextView mtxtFindPassword;

    private FrameLayout mlayoutLoginNaver;

    private FrameLayout mlayoutLoginFacebook;
    private CallbackManager facebookCallbackManager;
    /**
     * Stays null unless initLoginFacebook ran. The Facebook click and the success callback both
     * read it, so both rely on that init having happened.
     */
    private List<String> listFacebookPermissions = null;

    private FrameLayout mlayoutLoginGoogle;
    private GoogleApiClient mGoogleApiClient;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private FrameLayout mlayoutLoginTwitter;

    /**
     * Holds the email typed for email login, so the login reply can save it next to the token.
     */
    private String msLoginEmail;
    private String msExternalEMail;
    private String msExternalID;
    private String msUrl;
    private String msExternalType;
    private String msCountryType;
    private String msDeviceType;
    private String msRegID;

    /**
     * Set by connectTerms and forwarded to UserAgreeActivity. The agreement result echoes it back
     * as "isEmailLogin", which decides between email sign-up and external login.
     */
    private boolean misEmailLogin = true;

    /**
     * Filled in onCreate before any provider is initialised, so provider callbacks can index it
     * safely.
     */
    private String[] arrLoginInfo;

    private OAuthLogin mNaverLoginInstance;

    /**
     * One listener serves every clickable view and dispatches on the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnLoginEmail:
                    String emailid = medtEmail.getText().toString();
                    String password = medtPassword.getText().toString();

                    if("".equals(emailid)) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                R.string.alert_email_empty);
                        return;
                    }

                    if(!StringUtil.isValidEmail(emailid)) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                R.string.alert_email_invalid);
                        return;
                    }

                    if("".equals(password)) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                R.string.alert_password_empty);
                        return;
                    }
                    if(password.length() != 6) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                R.string.alert_password_not_length_6);
                        return;
                    }
                    connectLoginEmail(emailid, password);
                    break;
                case R.id.layoutLoginFacebook:
                    // Facebook's answer comes back through onActivityResult into
                    // facebookCallbackManager, and from there to facebookCallback.
                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, listFacebookPermissions);
                    break;
                case R.id.layoutLoginGoogle:
                    // The result returns to onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN and
                    // is handed to firebaseAuthWithGoogle.
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
                    break;
                case R.id.layoutLoginNaver:
                    // mNaverLoginInstance is created only by initLoginNaver, which runs only for
                    // the Korean locale.
                    mNaverLoginInstance.startOauthLoginActivity(LoginActivity.this, mOAuthLoginHandler);
                    break;
                case R.id.layoutLoginTwitter:
                    // The Twitter consumer key and secret travel as extras. TwitterLoginActivity
                    // returns "userId" and "userEmail", or an "errorCode", which handleTwitter
                    // reads.
                    Intent intent = new Intent(LoginActivity.this, TwitterLoginActivity.class);
                    intent.putExtra("consumerKey", getString(R.string.key_twitter_consumer_key));
                    intent.putExtra("consumerSecret", getString(R.string.key_twitter_consumer_secret));
                    startActivityForResult(intent, REQUEST_CODE_TWITTER_LOGIN);
                    break;
                case R.id.txtSignUpEmail:
                    showAgreeAlert(true);
                    break;
                case R.id.txtFindPassword:
                    startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
                    break;
            }
        }
    };

    /**
     * On success, the Naver access token is sent to the server, and the server's reply supplies
     * the Naver id and email. On failure, only the error code and description are logged and
     * nothing is shown to the user.
     */
    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            if (success) {
                String accessToken = mNaverLoginInstance.getAccessToken(LoginActivity.this);

                connectNaverAuth(accessToken);
            } else {
                String errorDesc = mNaverLoginInstance.getLastErrorDesc(LoginActivity.this);

                Log.d(TAG, "code : "+mNaverLoginInstance.getLastErrorCode(LoginActivity.this).getCode()+", desc : "+errorDesc);
            }
        }
    };

    /**
     * Checks that every requested permission was granted before asking the Graph API for the
     * user's id and email.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {

            // Only permissions granted in this login are checked. If public_profile is granted but
            // email is declined, the loop stops at "email" and shows the denial alert with that
            // name.
            Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
            for(int i=0; i<listFacebookPermissions.size(); i++) {
                String permission = listFacebookPermissions.get(i);
                if(!grantedPermissions.contains(permission)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, permission));
                    return;
                }
            }

            // Limits the "me" request to the id and email fields. The reply goes to
            // graphJSONObjectCallback on completion.
            GraphRequest graphRequest = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    graphJSONObjectCallback);
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,email");
            graphRequest.setParameters(parameters);
            graphRequest.executeAsync();
        }

        // A cancelled Facebook login leaves the screen as it is, with no message.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
            AlertDialogManager.showToast(LoginActivity.this, e.getLocalizedMessage());
        }
    };

    //페이스북 로그인 후, 추가적으로 얻는 정보
    private GraphRequest.GraphJSONObjectCallback graphJSONObjectCallback = new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {

            try {
                // optString gives "" for a missing key. A user who declined email therefore
                // reaches the empty-email alert, not an exception.
                String id = object.optString("id");
                String email = object.optString("email");

                if(id == null || "".equals(id)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
                    return;
                }

                if(email == null || "".equals(email)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
                    return;
                }
                Log.d(TAG, "facebook id : "+id+", Email : "+email);
                setExternalVariableAndConnectIsMemberExternal(
                        email,
                        id,
                        "https://api.music-vote.example:50012/api/user/external/facebook",
                        arrLoginInfo[LOGIN_INFO_FACEBOOK]);

            } catch(Exception e) {
                e.printStackTrace();
                AlertDialogManager.showToast(LoginActivity.this, R.string.alert_facebook_login_fail);
            }

        }
    };


    /**
     * Passed to createGoogleApiClient. It is called when the Google API client cannot connect.
     */
    private GoogleApiClient.OnConnectionFailedListener mGoogleConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            AlertDialogManager.showToast(LoginActivity.this, R.string.alert_google_login_fail);
        }
    };

    /**
     * Wires every clickable view to mClickListener. It then initialises only the providers allowed
     * for the current language, and each init makes its own button visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTopBar(getString(R.string.title_login), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        medtEmail = findViewById(R.id.edtEmail);
        medtPassword = findViewById(R.id.edtPassword);
        mbtnLoginEmail = findViewById(R.id.btnLoginEmail);
        mbtnLoginEmail.setOnClickListener(mClickListener);

        mtxtSignUpEmail = findViewById(R.id.txtSignUpEmail);
        mtxtSignUpEmail.setOnClickListener(mClickListener);

        mtxtFindPassword = findViewById(R.id.txtFindPassword);
        mtxtFindPassword.setOnClickListener(mClickListener);

        mlayoutLoginNaver = findViewById(R.id.layoutLoginNaver);
        mlayoutLoginNaver.setOnClickListener(mClickListener);

        mlayoutLoginFacebook = findViewById(R.id.layoutLoginFacebook);
        mlayoutLoginFacebook.setOnClickListener(mClickListener);

        mlayoutLoginGoogle = findViewById(R.id.layoutLoginGoogle);
        mlayoutLoginGoogle.setOnClickListener(mClickListener);

        mlayoutLoginTwitter = findViewById(R.id.layoutLoginTwitter);
        mlayoutLoginTwitter.setOnClickListener(mClickListener);

        // Must be loaded before any provider callback, because those callbacks read arrLoginInfo
        // to get the login type.
        arrLoginInfo = getResources().getStringArray(R.array.login_info);

        //로그인되어 있으면 로그아웃 후 실행
        MyPageActivity.logout(this);

        // Upper-casing makes the comparison case-insensitive. "ko" enables all four providers,
        // "zh" enables none, and any other language enables Facebook, Google and Twitter but not
        // Naver.
        String countrytype = LocaleUtil.getLanguage().toUpperCase();

        if ("KO".equals(countrytype)) {
            initLoginNaver();
            initLoginFacebook();
            initLoginGoogle();
            initLoginTwitter();
        } else if (!"ZH".equals(countrytype)) {
            // 중국어 환경에서는 SNS 로그인을 초기화하지 않음
            initLoginFacebook();
            initLoginGoogle();
            initLoginTwitter();
        }

    }

    /**
     * Detaches the Firebase auth listener before the activity goes away. It is skipped when
     * mAuthListener is null.
     */
    @Override
    public void onDestroy() {

        if(mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }

        super.onDestroy();
    }

    /**
     * Every result is offered to the Facebook callback manager and to handleTwitter. Each of these
     * acts only on its own request code. Google and agreement results are then matched here by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // facebookCallbackManager is null when Facebook was not initialised, for example under the
        // Chinese locale.
        if(facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        handleTwitter(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            firebaseAuthWithGoogle(googleSignInResult);
        }

        if(requestCode == REQUEST_CODE_USER_AGREE) {
            if(resultCode == RESULT_OK) {
                // The extra defaults to true when absent. The email path opens EmailAuthActivity
                // and closes this screen. The external path reuses the account values saved by
                // setExternalVariableAndConnectIsMemberExternal.
                if(data.getBooleanExtra("isEmailLogin", true)) {
                    startActivity(new Intent(this, EmailAuthActivity.class));
                    finish();
                } else {
                    // Reached only after the membership check answered non-member and the terms
                    // were agreed to. It logs in with the same url, id, type and email.
                    connectLoginExternal(msUrl, msExternalID, msExternalType, msExternalEMail);
                }
            }
        }
    }

    /**
     * Shows the Naver button and keeps the configured OAuthLogin for the click handler and
     * mOAuthLoginHandler.
     */
    private void initLoginNaver() {
        mlayoutLoginNaver.setVisibility(View.VISIBLE);
        mNaverLoginInstance = createNaverAuthLogin(this);
    }

    //NaverLogin instance를 생성하고 네이버 Id와 Secret, client name만 설정
    public static OAuthLogin createNaverAuthLogin(Context context) {
        // The instance comes from OAuthLogin.getInstance() and is then configured with the app's
        // Naver client id, secret and name from string resources.
        OAuthLogin naverAuthLogin = OAuthLogin.getInstance();
        naverAuthLogin.init(context,
                context.getString(R.string.key_naver_client_id),
                context.getString(R.string.key_naver_client_secret),
                context.getString(R.string.key_naver_client_name));
        return naverAuthLogin;
    }

    /**
     * Registers facebookCallback with the shared LoginManager through a new CallbackManager. That
     * manager must also receive onActivityResult calls, or the callback never fires.
     */
    private void initLoginFacebook() {
        mlayoutLoginFacebook.setVisibility(View.VISIBLE);
        listFacebookPermissions = Arrays.asList(
                "public_profile",
                PERMISSION_DISPLAY_EMAIL);

        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookCallback);
    }

    /**
     * Builds the Google client used by the sign-in intent and gets the FirebaseAuth instance that
     * firebaseAuthWithGoogle signs in with.
     */
    private void initLoginGoogle() {
        mlayoutLoginGoogle.setVisibility(View.VISIBLE);
        mGoogleApiClient = createGoogleApiClient(this, mGoogleConnectionFailedListener);

        mAuth = FirebaseAuth.getInstance();
    }



    /**
     * Turns a Google sign-in result into a Firebase login. After that succeeds, it takes the
     * Firebase user's uid and email as the external id and email. A null or failed result shows
     * the Google failure toast.
     */
    private void firebaseAuthWithGoogle(GoogleSignInResult googleSignInResult){

        if(googleSignInResult != null) {
            Log.d(TAG, "firebaseAuthWithGoogle success :"+googleSignInResult.isSuccess());
            if (googleSignInResult.isSuccess()) {
                GoogleSignInAccount acct = googleSignInResult.getSignInAccount();
                // Only the ID token is passed; the access token argument is null. The token is
                // available because createGoogleApiClient requested it with the default web client
                // id.
                AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

                if(mAuth == null || credential == null) {
                    AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
                }

                // The listener is bound to this activity, so the completion callback is tied to
                // its lifecycle.
                mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()) {
                            Log.d(TAG, "firebaseAuthWithGoogle:success");
                            FirebaseUser user = mAuth.getCurrentUser();

                            if(user != null) {
                                // The Firebase uid, not the Google account id, becomes the
                                // external id sent to the server.
                                String id = user.getUid();
                                String email = user.getEmail();

                                if(id == null || "".equals(id)) {
                                    AlertDialogManager.showAlertDialog(
                                            LoginActivity.this,
                                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
                                    return;
                                }

                                if(email == null || "".equals(email)) {
                                    AlertDialogManager.showAlertDialog(
                                            LoginActivity.this,
                                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
                                    return;
                                }

                                Log.d(TAG, "google id : "+id+", email : "+email);

                                setExternalVariableAndConnectIsMemberExternal(
                                        email,
                                        id,
                                        "https://api.music-vote.example:50012/api/user/external/google",
                                        arrLoginInfo[LOGIN_INFO_GOOGLE]);

                            } else {
                                Log.d(TAG, "firebaseAuthWithGoogle:signed_out");
                            }
                        } else {
                            // A failed Firebase sign-in is logged with its exception, and the user
                            // sees the same toast as a failed Google sign-in.
                            Log.w(TAG, "firebaseAuthWithGoogle ", task.getException());
                            AlertDialogManager.showToast(LoginActivity.this, R.string.alert_google_login_fail);
                        }
                    }
                });

            } else {
                AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
            }
        } else {
            AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
        }
    }

    //GoogleSignInOptions는 GoogleApiClient 객체를 생성할 때 사용
    public static GoogleApiClient createGoogleApiClient(FragmentActivity activity,
                                                        GoogleApiClient.OnConnectionFailedListener listener) {
        // Requests an ID token for the web client id plus the email scope. firebaseAuthWithGoogle
        // needs the token, and the server flow needs the email.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        // enableAutoManage ties the client's connection to the activity's lifecycle and sends
        // connection failures to the given listener. The activity must therefore be a
        // FragmentActivity.
        return new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, listener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();
    }

    private void initLoginTwitter() {
        mlayoutLoginTwitter.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on REQUEST_CODE_TWITTER_LOGIN. A null intent counts as failure, so the extras are
     * never read from it.
     */
    private void handleTwitter(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_TWITTER_LOGIN:

                if(data == null) {
                    AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_twitter_login_fail);
                    return;
                }

                // On RESULT_OK, both id and email must be present and non-empty before the
                // membership check starts.
                if(resultCode == RESULT_OK) {
                    String id = data.getStringExtra("userId");
                    String email = data.getStringExtra("userEmail");
                    if(id == null || "".equals(id)) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
                        return;
                    }
                    if(email == null || "".equals(email)) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
                        return;
                    }

                    Log.d(TAG, "twitter id : "+id+", email : "+email);

                    setExternalVariableAndConnectIsMemberExternal(
                            email,
                            id,
                            "https://api.music-vote.example:50012/api/user/external/twitter",
                            arrLoginInfo[LOGIN_INFO_TWITTER]);
                } else {

                    // A missing errorCode reads as 0. Both known codes show the same Twitter
                    // failure alert, and any other code shows nothing.
                    int errorCode = data.getIntExtra("errorCode", 0);

                    if(errorCode == TwitterLoginActivity.ERROR_CODE_INVALID_CONSUMER_VALUE) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                getString(R.string.alert_twitter_login_fail));
                    } else if(errorCode == TwitterLoginActivity.ERROR_CODE_FAIL_FETCH_USER_INFO) {
                        AlertDialogManager.showAlertDialog(
                                LoginActivity.this,
                                getString(R.string.alert_twitter_login_fail));
                    }

                }


                break;
        }
    }

    /**
     * The agreement flow starts by fetching the terms. isEmailLogin is true from the sign-up link
     * and false from the external-login path.
     */
    private void showAgreeAlert(final boolean isEmailLogin) {
        connectTerms(isEmailLogin);
    }

    /**
     * Saves the external account in fields, because the membership check and a possible terms
     * round-trip are asynchronous, and connectLoginExternal later needs the same values. The
     * fields must be set before connectIsMemberExternal is called, since its reply reads them.
     */
    private void setExternalVariableAndConnectIsMemberExternal(
            String email,
            String id,
            String url,
            String type
            ) {
        msExternalEMail = email;
        msExternalID = id;
        msUrl = url;
        msExternalType = type;

        // The language, device type and registration id are stored here but are not read later in
        // this class.
        msCountryType = LocaleUtil.getLanguage();
        msDeviceType = "android";

        String token = MyFirebaseInstanceIDService.getToken();
        // StringUtil.nvl is called with the Firebase messaging token and "Empty" as the fallback.
        msRegID = StringUtil.nvl(token, "Empty");
        connectIsMemberExternal(msExternalID, msExternalType);
    }

    //AccessToken Email 데이터 교환하는 함수를 호출하는 함수
    public void connectLoginEmail(String email, String password) {
        msLoginEmail = email;
        // msLoginEmail is set before the request, so the reply handler can store it with the
        // token.
        HttpApi.loginEmail(this, email, password, mResponseLoginEmailOkConnectListener);
    }

    /**
     * Sends the Naver access token to the server. mResponseNaverAuthOkConnectListener gets the
     * Naver profile from the reply.
     */
    private void connectNaverAuth(String authorization) {
        HttpApi.naverAuth(this, authorization, mResponseNaverAuthOkConnectListener);
    }

    //네이버, 트위터, 구글, 페이스북 계정으로 로그인한 사용자가 이미 개인개정을 가지고 있는지 확인하는 함수 호출
    private void connectIsMemberExternal(String id, String type) {
        HttpApi.isMemberExternal(this, id, type, mResponseIsMemberExternalOkConnectListener);
    }

    //isMemberExternal 결과가 'N' 이면 약관에 동의를 누르고 난 후에 실행되는 함수
    private void connectLoginExternal(String url, String externalId, String externalType, String email) {
        HttpApi.loginExternal(this, url, externalId, externalType, email, mResponseLoginExternalOkConnectListener);
    }

    /**
     * Called after each successful login, once the access token has been saved to preferences.
     */
    private void connectMe() {
        HttpApi.me(this, mResponseMeOkConnectListener);
    }

    //이메일 로그인 여부를 저장하고 약관 정보를 요청하는 함수
    public void connectTerms(boolean isEmailLogin) {
        misEmailLogin = isEmailLogin;
        HttpApi.terms(this, true, mResponseTermsOkConnectListener);
    }

    /**
     * A reply without data.access_token throws into the catch block and shows the unknown-error
     * dialog. In that case no token is saved.
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseLoginEmailOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject dataObject = response.getJSONObject("data");

                String accessToken = dataObject.getString("access_token");
                // The token is saved before connectMe is called. apply() writes the in-memory
                // preferences at once, so a later read sees the new values.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                editor.putString("com.alvenor.awards.AccessToken", accessToken);
                editor.putString("com.alvenor.awards.UserEmailAddress", msLoginEmail);
                editor.apply();

                connectMe();
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
            }
        }
    };

    /**
     * The profile sits in data.response as a JSON string, so it is parsed a second time before id
     * and email are read. A missing key throws and ends in the unknown-error dialog.
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseNaverAuthOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");

                JSONObject dataResponse = new JSONObject(data.getString("response"));
                String id = dataResponse.getString("id");
                String email = dataResponse.getString("email");

                if(id == null || "".equals(id)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
                    return;
                }

                if(email == null || "".equals(email)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
                    return;
                }


                Log.d(TAG, "naver id : "+id+", email : "+email);
                setExternalVariableAndConnectIsMemberExternal(
                        email,
                        id,
                        "https://api.music-vote.example:50012/api/user/external/naver",
                        arrLoginInfo[LOGIN_INFO_NAVER]);
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
            }
        }
    };

    /**
     * Decides between direct login and the terms agreement. IsMember is compared
     * case-insensitively: "y" or "Y" logs in directly. Any other value, such as "N", sends the
     * user through showAgreeAlert(false).
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseIsMemberExternalOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                String isMember = data.getString("IsMember");
                if(isMember == null || !"Y".equals(isMember.toUpperCase()))
                    showAgreeAlert(false);
                else
                    connectLoginExternal(msUrl, msExternalID, msExternalType, msExternalEMail);

            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
            }
        }
    };

    /**
     * Same storage as the email login, except the saved email is the provider's email from
     * msExternalEMail.
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseLoginExternalOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                String accessToken = data.getString("access_token");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                editor.putString("com.alvenor.awards.AccessToken", accessToken);
                editor.putString("com.alvenor.awards.UserEmailAddress", msExternalEMail);
                editor.apply();

                connectMe();
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
            }
        }
    };

    /**
     * The reply body is not read here. The phone-auth flag comes from default preferences with ""
     * as its default. A missing flag or anything other than "y"/"Y" opens PhoneAuthActivity.
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
            String isPhoneNumberAuth = pref.getString(
                    "com.alvenor.awards.IsPhoneNumberAuth",
                    "");

            if (isPhoneNumberAuth != null && "Y".equals(isPhoneNumberAuth.toUpperCase())) {
            } else {
                startActivity(new Intent(LoginActivity.this, PhoneAuthActivity.class));
            }

            // The login screen closes whichever branch was taken.
            finish();
        }
    };


    //terms 를 요청할때 응답받은 값을 유저 약관동의로 보내는 함수를 호출
    private DefaultHttpApi.ResponseSuccessListener mResponseTermsOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        // Reads both terms texts and the IsSignUp flag. A missing key throws, and the
        // unknown-error dialog is shown instead of the agreement screen.
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                String termsUse = data.getString("terms1");
                String privacyPolicy = data.getString("terms2");
                String isSignUp = data.getString("IsSignUp");

                // "N" in any case means sign-up is closed. An alert is shown, and neither email
                // sign-up nor a new external account can proceed.
                if(isSignUp != null && "N".equals(isSignUp.toUpperCase())) {
                    AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_disable_sign_up);
                    return;
                }

                // The terms texts and the email-or-external choice go to UserAgreeActivity. Its OK
                // result is handled under REQUEST_CODE_USER_AGREE.
                Intent intent = new Intent(LoginActivity.this, UserAgreeActivity.class);
                intent.putExtra("isEmailLogin", misEmailLogin);
                intent.putExtra("termsUse", termsUse);
                intent.putExtra("privacyPolicy", privacyPolicy);

                startActivityForResult(intent, REQUEST_CODE_USER_AGREE);
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
            }
        }
    };

    /**
     * Handles Firebase auth-state changes like the success branch of firebaseAuthWithGoogle. A
     * signed-in user with a non-empty uid and email starts the Google membership check. A
     * signed-out state is only logged.
     */
    private class GoogleAuthStateListener implements FirebaseAuth.AuthStateListener {

        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();

            if (user != null) {
                String id = user.getUid();
                String email = user.getEmail();

                if(id == null || "".equals(id)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
                    return;
                }

                if(email == null || "".equals(email)) {
                    AlertDialogManager.showAlertDialog(
                            LoginActivity.this,
                            getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
                    return;
                }

                Log.d(TAG, "google id : "+id+", email : "+email);

                setExternalVariableAndConnectIsMemberExternal(
                        email,
                        id,
                        "https://api.music-vote.example:50012/api/user/external/google",
                        arrLoginInfo[LOGIN_INFO_GOOGLE]);

            } else {
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        }
    }
}
