/*
 * Screen that asks the server to start password recovery for an email address. A click reads the
 * address; checkEmailInfo rejects it with an alert when empty or malformed, and otherwise
 * connectFindPassword sends it through HttpApi.findPassword. The success listener shows the
 * server's data.message as a toast and closes the screen; a reply without that field shows the
 * generic error dialog and the screen stays open.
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
import com.alvenor.awards.utils.StringUtil;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {
	private static final String TAG = "FindPasswordActivity";
	private EditText medtEmail = null;							// 각종 입력 Widget들
	private Button mbtnFindPassword = null;
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnFindPassword:
					// Taken as typed with no trimming, so surrounding spaces reach the checks
					// unchanged.
					String sEmail = medtEmail.getText().toString();
					
					// checkEmailInfo receives only the email text. The request is sent only when
					// it returns true.
					if ( checkEmailInfo(sEmail) == true ) {
						connectFindPassword(sEmail);
					}
					break;
			}
		}
	};
	
	/*
	 * 비밀번호 찾기 요청 결과 리스너
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseFindPasswordOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// 서버 응답 결과 메시지 Toast 출력
				String message = response.getJSONObject("data").getString("message");
				
				// Toast Message 출력
				AlertDialogManager.showToast(FindPasswordActivity.this, message);
				
				// 현재 Activity 종료 
				finish();
			} catch (Exception e) {
				// Covers a reply missing data or message; finish is skipped, so the user can
				// retry.
				AlertDialogManager.unknownErrorAlertDialog(FindPasswordActivity.this, e);
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_find_password);
		
		setTopBar(getString(R.string.title_find_password), ICON_TYPE.BACK, ICON_TYPE.NONE);
		
		medtEmail = findViewById(R.id.edtEmail);
		
		mbtnFindPassword = findViewById(R.id.btnFindPassword);
		mbtnFindPassword.setOnClickListener(mClickListener);
	}
	
	// =================================================================================================
	// Check Function
	// =================================================================================================
	private boolean checkEmailInfo(String sEmail) {
		// Empty text gets its own alert here, before the format check runs.
		if ( "".equals(sEmail) ) {
			AlertDialogManager.showAlertDialog(FindPasswordActivity.this, R.string.alert_email_empty);
			
			return false;
		}
		
		// Any non-empty text that StringUtil.isValidEmail rejects ends here, including a string of
		// only spaces, since it is not empty.
		if ( StringUtil.isValidEmail(sEmail) == false ) {
			AlertDialogManager.showAlertDialog(FindPasswordActivity.this, R.string.alert_email_invalid);
			
			return false;
		}
		
		return true;
	}
	// =================================================================================================
	

	// =================================================================================================
	// Connect Function
	// =================================================================================================
	private void connectFindPassword(String sEmail) {
		// Called only after checkEmailInfo passed; the listener closes this screen on success.
		HttpApi.findPassword(FindPasswordActivity.this, sEmail, mResponseFindPasswordOkConnectListener);
	}
	// =================================================================================================
}
