/*
 * Verifies the user's phone number with an SMS code. The user picks a country code in
 * SelectCountryNumberActivity and types a national number; both are checked with libphonenumber,
 * sent without the plus sign, and the inputs are locked while the code is requested. A successful
 * request sets shared-preference flags and starts a Handler that polls a preference value once a
 * second for about ten seconds, filling the code field when a value in parentheses appears; an SMS
 * receiver is registered only if RECEIVE_SMS is granted. Confirming sends the number and code,
 * then fetches the profile and finishes with RESULT_OK. isValidPhoneInfo must run right before
 * formatting, because it builds the mPhoneNumber the click handler formats.
 */
package com.alvenor.awards.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.receiver.ReceiverSMS;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.StringUtil;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import org.json.JSONObject;

public class PhoneAuthActivity extends BaseActivity {

    private static final int REQUEST_CODE_SELECT_COUNTRY_NUMBER = 1112;

    private SharedPreferences mPref;
    private PhoneNumberUtil mPhoneUtil;
    /**
     * Built by isValidPhoneInfo on every successful check and formatted right after it in the
     * click handler.
     */
    private Phonenumber.PhoneNumber mPhoneNumber;

    private String msPhoneNumber;

    private TextView mtxtCountryNumber;
    private EditText medtPhoneNumber;
    private EditText medtAuthCode;
    private Button mbtnPhoneAuthRequest;
    private Button mbtnPhoneAuthCommit;

    private ReceiverSMS receiverSMS = null;
    private String msCountryNumber = "";
    private String msSuccessMessage = "";
    /**
     * Server id of the chosen country, set from the selection result; -1 until a country is
     * picked.
     */
    private int miCountryCodeID = -1;

    // BroadCast로 인증번호 처리 시 등록/삭제 카운터
    private int iSMSCount = 0;
    /**
     * Last value read from the preference by the polling handler, in the form that holds the code
     * between parentheses.
     */
    private String msSignNumberCatch = "";

    private static final int REQUEST_CODE_PERMISSION = 1111;

    private static final String TAG = "PhoneAuthActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_auth);
        setTopBar(getString(R.string.title_phone_auth), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mPhoneUtil = PhoneNumberUtil.createInstance(this);

        mtxtCountryNumber = findViewById(R.id.txtCountryNumber);
        mtxtCountryNumber.setOnClickListener(mClickListener);
        medtPhoneNumber = findViewById(R.id.edtPhoneNumber);
        medtAuthCode = findViewById(R.id.edtAuthCode);
        mbtnPhoneAuthRequest = findViewById(R.id.btnPhoneAuthRequest);
        mbtnPhoneAuthRequest.setOnClickListener(mClickListener);
        mbtnPhoneAuthCommit = findViewById(R.id.btnPhoneAuthCommit);
        mbtnPhoneAuthCommit.setOnClickListener(mClickListener);

        // The result arrives in onRequestPermissionsResult, which registers the SMS receiver only
        // on grant; otherwise the code has to be typed in.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECEIVE_SMS}, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onDestroy() {
        // Ends the countdown, whose messages would otherwise keep running on this activity.
        mHandler.removeMessages(0);
        // The receiver is null when permission was refused, so it is unregistered only if it was
        // registered.
        if(receiverSMS != null) {
            unregisterReceiver(receiverSMS);
            receiverSMS = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_CODE_PERMISSION) return;
        if (grantResults.length > 0    // 요청한 권한의 개수와 항상 1인 결과의 개수가 같다. 그래서 굳이 loop를 돌 필요가 없다.
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            receiverSMS = new ReceiverSMS();

            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction("android.provider.Telephony.SMS_RECEIVED");

            // Registered at runtime, so it lives only as long as this activity; onDestroy removes
            // it.
            this.registerReceiver(receiverSMS, theFilter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_SELECT_COUNTRY_NUMBER:
                if (resultCode == Activity.RESULT_OK) {
                    // The selection result supplies the server id, the dial code shown and used
                    // for validation, and a country name shown beside it.
                    miCountryCodeID = data.getIntExtra("CountryCodeID", -1);
                    msCountryNumber = data.getStringExtra("Code");
                    String strCountry = data.getStringExtra("Country");
                    mtxtCountryNumber.setText(msCountryNumber +" "+ strCountry);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtCountryNumber: {
                    Intent intent = new Intent(PhoneAuthActivity.this, SelectCountryNumberActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY_NUMBER);
                    break;
                }
                case R.id.btnPhoneAuthRequest: {
                    msPhoneNumber = medtPhoneNumber.getText().toString();

                    if(isValidPhoneInfo(msPhoneNumber)) {
                        // E.164 of country code 1 with national number 2025550123 is
                        // "+12025550123", sent as "12025550123" once the plus is stripped.
                        String temp = mPhoneUtil.format(mPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                        temp = temp.replaceAll("\\+","");

                        connectRequestAuthCode(miCountryCodeID, temp);
                    }
                    break;
                }
                case R.id.btnPhoneAuthCommit: {
                    // The number is re-read and re-validated on commit, which also rebuilds
                    // mPhoneNumber for the format call below.
                    msPhoneNumber = medtPhoneNumber.getText().toString();
                    String strAuthCode = medtAuthCode.getText().toString();

                    if(isValidPhoneInfoAndAuthInfo(msPhoneNumber, strAuthCode)) {
                        String temp = mPhoneUtil.format(mPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                        temp = temp.replaceAll("\\+", "");

                        connectConfirmAuthCode(temp, strAuthCode);
                    }
                    break;
                }

            }
        }
    };

    /**
     * Polls on the main thread through message 0. With nothing captured, counts 0 to 9 each
     * reschedule, count 10 does one last check and schedules nothing, so polling ends after about
     * ten seconds; a value seen at count 3 sets the count to 10, then 11, so the message due a
     * second later extracts it at once.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(iSMSCount < 10) {
                // 10번 미만이면 1초 간격으로 10번 실행하고 10번째에 SharedPreferences의 SignNumber값을 확인하여 종료한다.
                mHandler.sendEmptyMessageDelayed(0, 1000);
                msSignNumberCatch = mPref.getString("com.alvenor.awards.SignNumberCatchValue", "");

                if(!"".equals(msSignNumberCatch)) {
                    iSMSCount = 10;
                }
            } else {
                String strAuthCode = "";
                msSignNumberCatch = mPref.getString("com.alvenor.awards.SignNumberCatchValue", "");

                Log.d(TAG, iSMSCount +" msSignNumberCatch received : "+ !"".equals(msSignNumberCatch));

                if(!"".equals(msSignNumberCatch)) {
                    try {
                        // For a value containing "(123456)" the text between the first "(" and the
                        // first ")" becomes "123456"; with no parentheses substring throws, and
                        // the field is set to an empty string.
                        int iStart = msSignNumberCatch.indexOf("(") + 1;
                        int iEnd = msSignNumberCatch.indexOf(")");
                        strAuthCode = msSignNumberCatch.substring(iStart, iEnd);
                    } catch (Exception e) {

                    }

                    // Resetting the flag and value prevents a later poll from filling the same
                    // code again.
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putBoolean("com.alvenor.awards.SignNumberCatch", false);
                    editor.putString("com.alvenor.awards.SignNumberCatchValue", null);
                    editor.apply();

                    medtAuthCode.setText(strAuthCode);

                    iSMSCount = 10;
                    // Drops the already scheduled next message so polling stops here instead of at
                    // the count limit.
                    mHandler.removeMessages(0);
                }
            }

            // Runs after both branches, which is why setting the count to 10 moves the next
            // message into the else branch.
            iSMSCount += 1;
        }
    };

    // CountryCode 및 PhoneNumber Valid Check.
    private boolean isValidPhoneInfo(String strPhoneNumber) {
        String tempCountryNunber = "";
        // Checks run in order and the first failure shows its alert and returns false, so only one
        // message appears per attempt.
        if(msCountryNumber == null || "".equals(msCountryNumber)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_country_code_empty);
            return false;
        }

        // The dial code may carry a leading "+", as in "+1", which must be dropped before the
        // digit check and parseInt.
        tempCountryNunber = msCountryNumber.replaceAll("\\+","");
        if (!StringUtil.isDigits(tempCountryNunber)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_invalid_digits);
            return false;
        }

        if(strPhoneNumber == null || "".equals(strPhoneNumber)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_phone_number_empty);
            return false;
        }

        if (!StringUtil.isDigits(strPhoneNumber)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_invalid_digits);
            return false;
        }

        try {
            mPhoneNumber = new Phonenumber.PhoneNumber();
            // Builds the number from parts rather than parsing text, so the national number must
            // come without the country prefix; typing it with the prefix makes isValidNumber
            // reject it.
            mPhoneNumber.setCountryCode(Integer.parseInt(tempCountryNunber))
                    .setNationalNumber(Long.parseLong(strPhoneNumber));

            if (!mPhoneUtil.isValidNumber(mPhoneNumber)) {
                AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_phone_number_empty);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A number too long to parse is not valid either.
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_phone_number_empty);
            return false;
        }

        return true;
    }

    /**
     * Runs the phone checks first, then requires the code to have exactly auth_code_length digits.
     */
    private boolean isValidPhoneInfoAndAuthInfo(String strPhoneNumber, String strAuthCode) {
        if(!isValidPhoneInfo(strPhoneNumber)) {
            return false;
        }

        if (strAuthCode == null || strAuthCode.length() != getResources().getInteger(R.integer.auth_code_length)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_auth_code_invalid);
            return false;
        }

        if (!StringUtil.isDigits(strAuthCode)) {
            AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, R.string.alert_invalid_digits);
            return false;
        }

        return true;
    }

    private void connectRequestAuthCode(int iCountryCodeID, String strPhoneNumber) {
        // Inputs stay locked after a successful request so the number cannot change before
        // confirmation; only the error listener unlocks them.
        mtxtCountryNumber.setEnabled(false);
        medtPhoneNumber.setEnabled(false);
        mbtnPhoneAuthRequest.setEnabled(false);

        miCountryCodeID = iCountryCodeID;
        msPhoneNumber = strPhoneNumber;

        HttpApi.requestSmsAuthCode(PhoneAuthActivity.this, iCountryCodeID, strPhoneNumber, mRequestAuthCodeOkConnectListener, mRequestAuthCodeErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mRequestAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject resultJSON) {
            try {
                JSONObject jsonData = resultJSON.getJSONObject("data");

                SharedPreferences.Editor editor = mPref.edit();
                // Clears any old captured value and sets the catch flag before polling starts, so
                // the handler only picks up a value stored after this request.
                editor.putBoolean("com.alvenor.awards.SignNumberCatch", true);
                editor.putString("com.alvenor.awards.SignNumberCatchValue", null);
                editor.apply();

                // Restarting the count at 0 gives each new request its own ten-second polling
                // window.
                iSMSCount = 0;
                mHandler.sendEmptyMessage(0);

                String strMessage = jsonData.getString("message");
                AlertDialogManager.showToast(PhoneAuthActivity.this, strMessage);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mRequestAuthCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject resultJSON) {
            try {
                // The request failed, so the inputs are unlocked for another try before the
                // server's message is shown.
                mtxtCountryNumber.setEnabled(true);
                medtPhoneNumber.setEnabled(true);
                mbtnPhoneAuthRequest.setEnabled(true);

                String strMessage = resultJSON.getString("message");
                AlertDialogManager.showAlertDialog(PhoneAuthActivity.this, strMessage);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
            }
        }
    };

    private void connectConfirmAuthCode(String strPhoneNumber, String strAuthCode) {
        msPhoneNumber = strPhoneNumber;

        HttpApi.confirmSmsAuthCode(PhoneAuthActivity.this, strPhoneNumber, strAuthCode, mResponseConfirmAuthCodeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseConfirmAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject resultJSON) {
            try {
                JSONObject jsonData = resultJSON.getJSONObject("data");

                // Kept until the profile response arrives, where it is shown as the success toast.
                msSuccessMessage = jsonData.getString("message");

                // The profile is fetched before finishing, so the screen closes only after that
                // call succeeds.
                connectMe();

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(PhoneAuthActivity.this, e);
            }
        }
    };

    private void connectMe() {
        HttpApi.me(PhoneAuthActivity.this, mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject resultJSON) {
            // The result and finish happen only here, after both the confirmation and the profile
            // request have succeeded.
            AlertDialogManager.showToast(PhoneAuthActivity.this, msSuccessMessage);
            setResult(Activity.RESULT_OK);
            finish();
        }
    };
}
