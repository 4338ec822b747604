package com.alvenor.awards.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.constants.StaticPreferences;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import org.json.JSONObject;

/**
 * 마이 페이지: the logged-in account as cached by HttpApi.me (e-mail, user code, login type, phone
 * verification), with password change (e-mail accounts only), phone verification (while not
 * verified), logout and account deletion. logout() is also the app-wide way to drop the login.
 */
public class MyPageActivity extends BaseActivity {

    private static final String TAG = "MyPageActivity";

    private static final int REQUEST_CODE_PHONE_AUTH = 1200;

    /** Login-state preferences that logout() removes (the values HttpApi.me and the logins store). */
    private static final String[] LOGIN_PREFERENCE_KEYS = {
            StaticPreferences.ACCESS_TOKEN,
            StaticPreferences.USER_CODE,
            StaticPreferences.USER_EMAIL_ADDRESS,
            StaticPreferences.EXTERNAL_TYPE,
            StaticPreferences.PHONE_NUMBER,
            StaticPreferences.PHONE_NUMBER_COUNTRY,
            StaticPreferences.COUNTRY_CODE_STRING,
            StaticPreferences.IS_PHONE_NUMBER_AUTH
    };

    private SharedPreferences mPref;

    private TextView mtxtEmail;
    private TextView mtxtUserCode;
    private TextView mtxtLoginType;
    private TextView mtxtPhone;
    private Button mbtnChangePassword;
    private Button mbtnPhoneAuth;
    private Button mbtnLogout;
    private TextView mtxtWithdraw;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnMyPageChangePassword:
                    startActivity(new Intent(MyPageActivity.this, ChangePasswordActivity.class));
                    break;
                case R.id.btnMyPagePhoneAuth:
                    startActivityForResult(new Intent(MyPageActivity.this, PhoneAuthActivity.class), REQUEST_CODE_PHONE_AUTH);
                    break;
                case R.id.btnMyPageLogout:
                    logout(MyPageActivity.this);
                    AlertDialogManager.showToast(MyPageActivity.this, R.string.account_logout_done);
                    finish();
                    break;
                case R.id.txtMyPageWithdraw:
                    AlertDialogManager.showAlertDialog(MyPageActivity.this,
                            R.string.account_alert_withdraw_confirm,
                            R.string.alert_confirm, mWithdrawConfirmListener,
                            R.string.alert_cancel, null);
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener mWithdrawConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            HttpApi.withdraw(MyPageActivity.this, mResponseWithdrawOkConnectListener);
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseWithdrawOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            // The account is gone on the server: drop the login here too, whatever the body says.
            logout(MyPageActivity.this);

            String message = "";
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                message = data.optString("message", "");
            }
            if ("".equals(message)) {
                AlertDialogManager.showToast(MyPageActivity.this, R.string.account_withdraw_done);
            } else {
                AlertDialogManager.showToast(MyPageActivity.this, message);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);
        setTopBar(getString(R.string.title_my_page), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        mtxtEmail = findViewById(R.id.txtMyPageEmail);
        mtxtUserCode = findViewById(R.id.txtMyPageUserCode);
        mtxtLoginType = findViewById(R.id.txtMyPageLoginType);
        mtxtPhone = findViewById(R.id.txtMyPagePhone);

        mbtnChangePassword = findViewById(R.id.btnMyPageChangePassword);
        mbtnChangePassword.setOnClickListener(mClickListener);
        mbtnPhoneAuth = findViewById(R.id.btnMyPagePhoneAuth);
        mbtnPhoneAuth.setOnClickListener(mClickListener);
        mbtnLogout = findViewById(R.id.btnMyPageLogout);
        mbtnLogout.setOnClickListener(mClickListener);
        mtxtWithdraw = findViewById(R.id.txtMyPageWithdraw);
        mtxtWithdraw.setOnClickListener(mClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged out meanwhile (e.g. by a -410 reply on another screen): nothing to show.
        if ("".equals(mPref.getString(StaticPreferences.ACCESS_TOKEN, ""))) {
            finish();
            return;
        }

        // Read on every resume: PhoneAuthActivity refreshes these through HttpApi.me.
        showAccount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PHONE_AUTH && resultCode == Activity.RESULT_OK) {
            showAccount();
        }
    }

    private void showAccount() {
        String email = mPref.getString(StaticPreferences.USER_EMAIL_ADDRESS, "");
        String userCode = mPref.getString(StaticPreferences.USER_CODE, "");
        String externalType = mPref.getString(StaticPreferences.EXTERNAL_TYPE, "");
        String phoneNumber = mPref.getString(StaticPreferences.PHONE_NUMBER, "");
        String countryCodeString = mPref.getString(StaticPreferences.COUNTRY_CODE_STRING, "");
        boolean isPhoneAuth = "Y".equals(mPref.getString(StaticPreferences.IS_PHONE_NUMBER_AUTH, ""));

        String[] arrLoginInfo = getResources().getStringArray(R.array.login_info);
        boolean isEmailAccount = isEmailAccount(externalType, arrLoginInfo);

        mtxtEmail.setText(email);
        mtxtUserCode.setText(userCode);
        mtxtLoginType.setText(isEmailAccount ? arrLoginInfo[LoginActivity.LOGIN_INFO_EMAIL] : externalType);

        if (isPhoneAuth) {
            String number = isBlank(phoneNumber) ? "" : phoneNumber;
            if (!isBlank(countryCodeString)) {
                number = number + " (" + countryCodeString + ")";
            }
            mtxtPhone.setText(getString(R.string.account_my_page_phone_verified, number).trim());
            mbtnPhoneAuth.setVisibility(View.GONE);
        } else {
            mtxtPhone.setText(R.string.account_my_page_phone_not_verified);
            mbtnPhoneAuth.setVisibility(View.VISIBLE);
        }

        // Only an e-mail account has a password of its own to change.
        mbtnChangePassword.setVisibility(isEmailAccount ? View.VISIBLE : View.GONE);
    }

    /**
     * An account is an e-mail account unless its ExternalType is one of the social login types
     * (login_info entries other than LOGIN_INFO_EMAIL).
     */
    private static boolean isEmailAccount(String externalType, String[] arrLoginInfo) {
        if (isBlank(externalType)) {
            return true;
        }
        for (int i = 0; i < arrLoginInfo.length; i++) {
            if (i != LoginActivity.LOGIN_INFO_EMAIL && arrLoginInfo[i].equalsIgnoreCase(externalType)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isBlank(String value) {
        return value == null || "".equals(value) || "null".equalsIgnoreCase(value);
    }

    /**
     * Drops the login: removes the token and the cached account preferences, and signs out of the
     * sign-in SDKs LoginActivity uses. Settings (AutoLogin, EnableAlarm) and other caches stay. Safe
     * when nobody is logged in and when an SDK was never initialised; it neither finishes the
     * caller nor starts a screen.
     */
    public static void logout(FragmentActivity activity) {
        if (activity == null) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        for (String key : LOGIN_PREFERENCE_KEYS) {
            editor.remove(key);
        }
        editor.apply();

        // Each SDK on its own: one that is not set up must not keep the others signed in.
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            Log.w(TAG, "firebase signOut", e);
        }

        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            // FacebookSdkNotInitializedException when the SDK was never initialised.
            Log.w(TAG, "facebook logOut", e);
        }

        try {
            LoginActivity.createNaverAuthLogin(activity).logout(activity);
        } catch (Exception e) {
            Log.w(TAG, "naver logout", e);
        }

        try {
            TwitterLoginActivity.clearCookies(activity);
        } catch (Exception e) {
            Log.w(TAG, "twitter clearCookies", e);
        }
    }
}
