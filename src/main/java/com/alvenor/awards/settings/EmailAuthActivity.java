/*
 * Two-step email check that leads to sign-up. onCreate fetches the allowed mail domains and fills
 * the spinner; the user types the local part and picks a domain. The request button sends the
 * joined address for a code and locks the address inputs, which the error listener unlocks. The
 * commit button checks address and code, stores both in msEmailAddress and msAuthCode, and on a
 * successful confirmation starts SignUpActivity with them as extras "email" and "authNumber", then
 * closes this screen.
 */
package com.alvenor.awards.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailAuthActivity extends BaseActivity {
	private static final String TAG = "EmailAuthActivity";
	
	private EditText medtEmailAddress = null;				// 계정 이메일 입력
	private EditText medtAuthCode = null;					// 인증 번호 입력
	private Button mbtnEmailAuthRequest = null;				// 인증번호 요청
	private Button mbtnEmailAuthCommit = null;				// 인증 번호 확인
	/**
	 * Filled only by mResponseWhiteAddressOkConnectListener; until that reply arrives, or if it
	 * has no entries, the spinner has no items.
	 */
	private AppCompatSpinner mspnWhiteAddress = null;			// Wite 도메인 주소 리스트 
	private ArrayAdapter<String> madtSpinner = null;			// Spinner용 adapter
	
	/**
	 * Written in connectRequestAuthCode and again in connectConfirmAuthCode; the confirm success
	 * listener reads these fields, not the views, so the values passed on are the ones last sent
	 * to the server.
	 */
	private String msEmailAddress = "";						// 인증 메일 (인증번호 요청 - 확인 시  중간 변수)
	private String msAuthCode = "";						// 인증번호 (인증번호 요청 - 확인 시  중간 변수)
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnEmailAuthRequest:
					String sEmailAddress = medtEmailAddress.getText().toString() + "@" + mspnWhiteAddress.getSelectedItem();
					
					if ( StringUtil.isValidEmail(sEmailAddress) == false ) {
						AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_invalid);
					} else {
						connectRequestAuthCode(sEmailAddress);
					}
					
					break;
					
				case R.id.btnEmailAuthCommit:
					// Rebuilt from the current views at commit time, not taken from the request
					// step.
					String sEmailAddressCommit = medtEmailAddress.getText().toString() + "@" + mspnWhiteAddress.getSelectedItem();
					String sAuthCodeCommit = medtAuthCode.getText().toString();
					
					// Address is checked before the code; only the first failing check shows its
					// alert, and nothing is sent.
					if ( StringUtil.isValidEmail(sEmailAddressCommit) == false ) {
						AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_invalid);
					} else if ( StringUtil.isValidAuthNum(sAuthCodeCommit) == false ) {
						AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_auth_code_invalid);
					} else {
						connectConfirmAuthCode(sEmailAddressCommit, sAuthCodeCommit);
					}
					
					break;
			}
		}
	};
	
	/*
	 * 화이트 메일 주소 리스트 가져오기 요청 결과 리스너
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseWhiteAddressOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// getJSONArray throws if "data" is missing or not an array, which goes to the
				// catch and the generic error dialog.
				JSONArray jarrData = response.getJSONArray("data");
				
				// An empty array leaves the spinner without a new adapter.
				if ( jarrData != null && jarrData.length() > 0 ) {
					ArrayList<String> arrList = new ArrayList<String>();
					int iCnt = jarrData.length();
					String sData = "";
					for ( int i = 0;i < iCnt;i++ ) {
						// Each entry must be an object with a "Mail" string; one bad entry throws,
						// and since setAdapter runs only after the loop, no domain list is set at
						// all.
						sData = jarrData.getJSONObject(i).getString("Mail");
						
						arrList.add(sData);
					}
					
					// A new adapter is built each time, replacing any earlier one.
					madtSpinner = new ArrayAdapter<String>(EmailAuthActivity.this, R.layout.view_spinner, arrList);
					
					mspnWhiteAddress.setAdapter(madtSpinner);
				}
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this, e);
			}
		}
	};
	
	/*
	 * 이메일 주소 입력 후 인증 번호 요청 결과 리스너
	 */
	private DefaultHttpApi.ResponseSuccessListener mRequestAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// Only the message is shown; the inputs locked by connectRequestAuthCode stay
				// disabled after success.
				String sMessage = response.getJSONObject("data").getString("message");
				
				// Toast Message 출력
				AlertDialogManager.showToast(EmailAuthActivity.this, sMessage);
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this, e);
			}
		}
	};
	
	/*
	 * 이메일 주소 입력 후 인증 번호 요청 오류 리스너
	 */
	private DefaultHttpApi.ResponseErrorListener mRequestAuthCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
		@Override
		public void onErrorResponse(JSONObject error) {
			try {
				// List Enable
				mspnWhiteAddress.setEnabled(true);
				medtEmailAddress.setEnabled(true);
				mbtnEmailAuthRequest.setEnabled(true);
				
				// 오류 메시지 출력
				String sMessage = error.getString("message");
				AlertDialogManager.showAlertDialog(EmailAuthActivity.this, sMessage);
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this, e);
			}
		}
	};
	
	/*
	 * 요청 된 인증번호 확인 결과 리스너
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseConfirmAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// 회원 가입 페이지로 이동
				Intent intent = new Intent(EmailAuthActivity.this, SignUpActivity.class);
				intent.putExtra("email", msEmailAddress);
				intent.putExtra("authNumber", msAuthCode);
				
				startActivity(intent);
				
				// 현재 Activity 종료 
				finish();
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this, e);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_email_auth);
		
		setTopBar(getString(R.string.title_email_auth), ICON_TYPE.BACK, ICON_TYPE.NONE);
		
		medtEmailAddress = findViewById(R.id.edtEmailAddress);
		medtAuthCode = findViewById(R.id.edtAuthCode);
		
		mbtnEmailAuthRequest = findViewById(R.id.btnEmailAuthRequest);
		mbtnEmailAuthRequest.setOnClickListener(mClickListener);
		
		mbtnEmailAuthCommit = findViewById(R.id.btnEmailAuthCommit);
		mbtnEmailAuthCommit.setOnClickListener(mClickListener);
		
		mspnWhiteAddress = findViewById(R.id.spnWhiteAddress);
		
		// The domain list is fetched once per creation of the activity.
		connectWhiteAddress();
	}
	
	// =================================================================================================
	// Connect Function
	// =================================================================================================
	private void connectWhiteAddress() {
		HttpApi.whiteAddress(EmailAuthActivity.this, mResponseWhiteAddressOkConnectListener);
	}
	
	private void connectRequestAuthCode(String sEmailAddress) {
		// List Disable
		mspnWhiteAddress.setEnabled(false);
		medtEmailAddress.setEnabled(false);
		mbtnEmailAuthRequest.setEnabled(false);
		
		// Stored before the call; connectConfirmAuthCode later overwrites it with the address
		// shown at commit.
		msEmailAddress = sEmailAddress;
		
		HttpApi.requestEmailAuthCode(EmailAuthActivity.this, sEmailAddress, mRequestAuthCodeOkConnectListener, mRequestAuthCodeErrorConnectListener);
	}
	
	private void connectConfirmAuthCode(String sEmailAddressCommit, String sAuthCodeCommit) {
		msEmailAddress = sEmailAddressCommit;
		msAuthCode = sAuthCodeCommit;
		
		HttpApi.confirmEmailAuthCode(EmailAuthActivity.this, sEmailAddressCommit, sAuthCodeCommit, mResponseConfirmAuthCodeOkConnectListener);
	}
	// =================================================================================================
}
