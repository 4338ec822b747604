/*
 * Browser screen that calls setShowTopBar(false), reads a URL extra and hands it to the
 * WebBrowserFragment in its layout. Back presses go to that fragment first, and the default
 * handling runs only when the fragment does not take them.
 */
package com.alvenor.awards.browser;

import android.content.Intent;
import android.os.Bundle;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.utils.StringUtil;

public class WebBrowserActivity extends BaseActivity {

    /**
     * 브라우저에서 데이터를 로드하기 위해 필요한 Intent Extra 키
     */
    public static final String INTENT_EXTRA_URL = "url";

    private WebBrowserFragment fragWebBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면설정
        setContentView(R.layout.activity_web_browser);

        setShowTopBar(false);

        // The fragment is looked up by id in the layout just set, so setContentView must run
        // first. loadData uses the field, so initInstance must come before it.
        initInstance(); // 인스턴스 생성
        loadData(); // 데이터 로딩
    }

    /**
     * 인스턴스 생성
     */
    private void initInstance() {
        fragWebBrowser = (WebBrowserFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragWebBrowser);
    }

    /**
     * 데이터 로딩 및 설정
     */
    private void loadData() {
        Intent intent = getIntent();
        String strUrl = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");

        // 화면설정
        fragWebBrowser.loadUrl(strUrl);
    }

    @Override
    public void onBackPressed() {
        if (!fragWebBrowser.handleBackPress())
            super.onBackPressed();
    }
}
