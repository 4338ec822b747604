/*
 * Screen that asks the server to change the user's password to a new six-character one. onCreate
 * binds three inputs and the commit button. A click reads the three texts, and checkChangePassowrd
 * checks them in order, showing the alert for the first failure. Only when every check passes does
 * connectChangePassword hand the current and new password to HttpApi.changePassword. The success
 * listener shows the server's message as a toast and closes the screen.
 */
package com.alvenor.awards.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	private static final String TAG = "ChangePasswordActivity";
	private EditText medtCurrentPassword = null;					// 각종 입력 Widget들
	private EditText medtChangePassword = null;
	private EditText medtChangePasswordOK = null;
	private Button mbtnChangePasswordCommit = null;
	
	/**
	 * One listener serves the screen, switching on the clicked view's id; only the commit button
	 * is registered in onCreate.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnChangePasswordCommit:
					// The texts are read at click time, so they hold whatever is in the fields
					// when the button is pressed, untrimmed.
					String sCurrentPassword = medtCurrentPassword.getText().toString();
					String sChangePassword = medtChangePassword.getText().toString();
					String sChangePasswordOK = medtChangePasswordOK.getText().toString();
					
					// On false an alert has already been shown by the check, so nothing more is
					// done here and no request is sent.
					if ( checkChangePassowrd(sCurrentPassword, sChangePassword, sChangePasswordOK) == true ) {
						connectChangePassword(sCurrentPassword, sChangePassword);
					}
					break;
			}
		}
	};
	
	/*
	 * 비밀번호 변경 결과 리스너
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseChangePasswordOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			// The reply must hold data.message; a missing key throws JSONException, which lands in
			// the catch and shows the generic error dialog instead of closing the screen.
			try {
				// 서버 응답 결과 메시지 Toast 출력
				String message = response.getJSONObject("data").getString("message");
				
				// Toast Message 출력
				AlertDialogManager.showToast(ChangePasswordActivity.this, message);
				
				// 현재 Activity 종료 
				finish();
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(ChangePasswordActivity.this, e);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_password);
		
		// Back icon on the left, no icon on the right.
		setTopBar(getString(R.string.title_change_password), ICON_TYPE.BACK, ICON_TYPE.NONE);
		
		medtCurrentPassword = findViewById(R.id.edtCurrentPassword);
		medtChangePassword = findViewById(R.id.edtChangePassword);
		medtChangePasswordOK = findViewById(R.id.edtChangePasswordOK);
		
		mbtnChangePasswordCommit = findViewById(R.id.btnChangePasswordCommit);
		mbtnChangePasswordCommit.setOnClickListener(mClickListener);
	}
	
	// =================================================================================================
	// Check Function
	// =================================================================================================
	private boolean checkChangePassowrd(String sCurrentPassword, String sChangePassword, String sChangePasswordOK) {
		// Length is counted in chars and must be exactly 6: "12345" (5) or "1234567" (7) fails
		// here with the current-password alert.
		if ( sCurrentPassword.length() != 6 ) {
			AlertDialogManager.showAlertDialog(this, R.string.alert_current_password_not_length_6);
			
			return false;
		}
		
		// Checked only after the current password passed, so at most one alert appears per click.
		if ( sChangePassword.length() != 6 ) {
			AlertDialogManager.showAlertDialog(this, R.string.alert_new_password_not_length_6);
			
			return false;
		}
		
		// Reached only when both lengths are 6; "123456" against "123457" fails here. The
		// confirmation has no length check of its own, but equality with a six-character new
		// password implies it.
		if ( sChangePassword.equals(sChangePasswordOK) == false ) {
			AlertDialogManager.showAlertDialog(this, R.string.alert_password_not_match);

			return false;
		}
		
		return true;
	}
	// =================================================================================================


	// =================================================================================================
	// Connect Function
	// =================================================================================================
	private void connectChangePassword(String sCurrentPassword, String sChangePassword) {
		// Both values have passed the checks above; the listener passed here finishes this
		// activity once the server replies with success.
		HttpApi.changePassword(this, sCurrentPassword, sChangePassword, mResponseChangePasswordOkConnectListener);
	}
	// =================================================================================================

}
