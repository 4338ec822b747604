/*
 * Hosts the WebEventFragment declared in its layout, sets the top bar title from
 * INTENT_EXTRA_TITLE, and loads INTENT_EXTRA_URL into that fragment. Back presses are offered to
 * the fragment first.
 */
package com.alvenor.awards.charge;

import android.content.Intent;
import android.os.Bundle;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.utils.StringUtil;

public class WebEventActivity extends BaseActivity {
	public static final String INTENT_EXTRA_URL = "url";
	public static final String INTENT_EXTRA_TITLE = "title";

	private WebEventFragment mfragWebEvent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_event);
		
		BaseApplication.sendAnalyticsWithActivityName("WebEventActivity");

		mfragWebEvent = (WebEventFragment) getSupportFragmentManager().findFragmentById(R.id.fragWebEvent);

		Intent intent = getIntent();
		String title = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
		String url = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");
		
		setTopBar(title, ICON_TYPE.BACK, ICON_TYPE.NONE);
		mfragWebEvent.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		// The activity only closes when the fragment's handleBackPress returns false.
		if (!mfragWebEvent.handleBackPress()) {
			super.onBackPressed();
		}
	}
}
