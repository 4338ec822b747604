/*
 * Second sign-up step: the user confirms the email passed in from step one and chooses a password.
 * checkUserInfo validates the fields in a fixed order, and only then does connectSignUpEmail send
 * the auth number, email and password. On success the access token and email are stored in the
 * default SharedPreferences, and connectMe requests the user profile. The profile listener opens
 * phone authentication unless the stored IsPhoneNumberAuth flag is "Y", then closes this screen.
 * Pressing back asks for confirmation before leaving.
 */
package com.alvenor.awards.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.StringUtil;

import org.json.JSONObject;

/**
 * 회원가입 2단계 정보입력
 * */
public class SignUpActivity extends BaseActivity {

    private static final String TAG = SignUpActivity.class.getSimpleName();

    private EditText medtEmail;              // 이메일
    private EditText medtPassword;           // 비밀번호
    private EditText medtConfirmPassword;    // 비밀번호 확인
    private Button mbtnSignUpEmail;     // 회원가입하기 버튼

    private String msStoredEmail = "";  //1단계에서 저장된 이메일 정보
    private String msAuthCode = "";     //1단계에서 저장된 핸드폰 인증번호

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // 탭 타이틀 및 좌,우 버튼 정의
        setTopBar(getString(R.string.title_sign_up), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        medtEmail = findViewById(R.id.edtEmail);
        medtPassword = findViewById(R.id.edtPassword);
        medtConfirmPassword = findViewById(R.id.edtConfirmPassword);
        mbtnSignUpEmail = findViewById(R.id.btnSignUpEmail);
        mbtnSignUpEmail.setOnClickListener(mClickListener);

        Intent intent = getIntent();
        // getStringExtra returns null for an absent extra, so msAuthCode is null when "authNumber"
        // was not passed, since no default is applied to it.
        msStoredEmail = StringUtil.evl(intent.getStringExtra("email"), "");
        msAuthCode = intent.getStringExtra("authNumber");
        medtEmail.setText(msStoredEmail);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: confirm finishes the activity, and cancel, with a null
        // listener, just closes the dialog.
        AlertDialogManager.showAlertDialog(SignUpActivity.this,
                R.string.alert_not_finish_signup,
                R.string.alert_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SignUpActivity.this.finish();
                    }
                }, R.string.alert_cancel, null);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btnSignUpEmail: {
                    String sEmail = medtEmail.getText().toString();
                    String sPassword = medtPassword.getText().toString();
                    String sConfirmPassword = medtConfirmPassword.getText().toString();

                    // The request is sent only when every check passes; otherwise the alert shown
                    // by checkUserInfo is the only feedback.
                    if (checkUserInfo(sEmail, sPassword, sConfirmPassword)) {
                        connectSignUpEmail(sEmail, sPassword);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The checks stop at the first failure, each with its own alert. The typed email must equal
     * the step-one email exactly, and a mismatch alert's button finishes the activity. Then come
     * the empty and format email checks, a password of exactly 6 characters (so "12345" and
     * "1234567" both fail), and a matching confirmation. Because the mismatch check runs first,
     * clearing the field when the stored email is non-empty reports a mismatch, not an empty
     * email.
     */
    private boolean checkUserInfo(String sEmail, String sPassword, String sConfirmPassword) {

        if (!msStoredEmail.equals(sEmail)) {
            AlertDialogManager.showAlertDialog(
                    SignUpActivity.this,
                    R.string.alert_email_mismatch,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            SignUpActivity.this.finish();
                        }
                    });
            return false;
        } else if ("".equals(sEmail)) {
            AlertDialogManager.showAlertDialog(SignUpActivity.this, R.string.alert_email_empty);
            return false;
        } else if (!StringUtil.isValidEmail(sEmail)) {
            AlertDialogManager.showAlertDialog(SignUpActivity.this, R.string.alert_email_invalid);
            return false;
        } else if (sPassword.length() != 6) {
            AlertDialogManager.showAlertDialog(SignUpActivity.this, R.string.alert_password_not_length_6);
            return false;
        } else if (!sPassword.equals(sConfirmPassword)) {
            AlertDialogManager.showAlertDialog(SignUpActivity.this, R.string.alert_password_not_match);
            return false;
        }

        return true;
    }

    public void connectSignUpEmail(String sEmail, String sPassword) {
        // The step-one auth number travels with the new credentials. Only a success listener is
        // given.
        HttpApi.signUpEmail(SignUpActivity.this, msAuthCode, sEmail, sPassword,
                mResponseSignUpEmailOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseSignUpEmailOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                // A missing "data" or "access_token" throws before anything is stored, so the user
                // stays on this screen with the generic error dialog.
                String accessToken = data.getString("access_token");

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this).edit();
                editor.putString("com.alvenor.awards.AccessToken", accessToken);
                // Stores msStoredEmail, which equals the typed email once validation has passed.
                editor.putString("com.alvenor.awards.UserEmailAddress", msStoredEmail);
                editor.apply();

                // Sent only after the token is saved; apply() updates the in-memory preferences
                // immediately, so reads made after this point see the new token.
                connectMe();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(SignUpActivity.this, e);
            }
        }
    };

    public void connectMe() {
        HttpApi.me(SignUpActivity.this, mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            // The profile response itself is not read here; only the stored flag decides where to
            // go next, and this class never writes it.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
            String sIsPhoneNumberAuth = pref.getString("com.alvenor.awards.IsPhoneNumberAuth", "");
            // 휴대폰 인증이 안 된 경우 인증 화면으로 이동
            if (sIsPhoneNumberAuth == null || !"Y".equals(sIsPhoneNumberAuth.toUpperCase())) {
                startActivity(new Intent(SignUpActivity.this, PhoneAuthActivity.class));
            }

            // Runs on both paths, so returning from phone authentication does not come back to
            // this form.
            finish();
        }
    };
}
