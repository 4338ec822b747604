/*
 * Screen that hosts a WebViewFragment and opens the URL from its intent as a POST carrying the
 * user code and email. The title, URL, user code and email extras are each passed through
 * StringUtil.evl before use, and the title goes to the top bar. Back presses go to the fragment
 * first, and the activity closes only when the fragment reports it did not handle them.
 */
package com.alvenor.awards.charge;

import android.content.Intent;
import android.os.Bundle;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.browser.WebViewFragment;
import com.alvenor.awards.utils.StringUtil;

import java.util.HashMap;

public class InappValtalioActivity extends BaseActivity {
	private WebViewFragment mfragWebView;
	
	/**
	 * Extra keys that callers set when starting this screen.
	 */
	public static final String INTENT_EXTRA_TITLE = "title";
	public static final String INTENT_EXTRA_URL = "url";
	public static final String INTENT_EXTRA_USER_CODE = "userCode";
	public static final String INTENT_EXTRA_EMAIL = "email";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_web_view);
		
		BaseApplication.sendAnalyticsWithActivityName(InappValtalioActivity.class.getSimpleName());
		
		// Looked up before the intent is read, because postUrl below needs the fragment from the
		// layout.
		mfragWebView = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragWebView);
		
		Intent intent = getIntent();
		
		String strTitle = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
		String strUrl = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");
		String strUserCode = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_USER_CODE), "");
		String strEmail = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_EMAIL), "");
		
		setTopBar(strTitle, ICON_TYPE.BACK, ICON_TYPE.NONE);
		
		HashMap<String, String> params = new HashMap<>();
		// The user code is posted under the key userId, not userCode.
		params.put("userId", strUserCode);
		params.put("email", strEmail);
		
		mfragWebView.postUrl(strUrl , params);
	}
	
	/**
	 * 뒤로가기는 fragment에서 먼저 처리
	 */
	@Override
	public void onBackPressed() {
		// false from the fragment means it had nothing to go back to, so the default back handling
		// closes the screen.
		if (mfragWebView.handleBackPress() == false) {
			super.onBackPressed();
		}
	}
}
