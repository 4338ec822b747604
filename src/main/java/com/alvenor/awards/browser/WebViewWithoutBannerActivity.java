/*
 * Screen with a title bar and a bare WebView. It reads the title and URL extras, shows the title
 * with a back icon, passes the URL to the WebViewWithoutBannerFragment in its layout, and lets
 * that fragment handle back presses first.
 */
package com.alvenor.awards.browser;

import android.content.Intent;
import android.os.Bundle;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.utils.StringUtil;

public class WebViewWithoutBannerActivity extends BaseActivity {

    /**
     * 브라우저에서 데이터를 로드하기 위해 필요한 Intent Extra 키
     */
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_URL = "url";

    private WebViewWithoutBannerFragment mfragWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면설정
        setContentView(R.layout.activity_web_view_without_banner);

        initInstance(); // 인스턴스 생성
        loadData(); // 데이터 로딩
    }

    /**
     * 인스턴스 생성
     */
    private void initInstance() {
        // The fragment can only be found after setContentView has inflated the layout, and
        // loadData then relies on this field being set.
        mfragWebView = (WebViewWithoutBannerFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragWebView);
    }

    /**
     * 데이터 로딩 및 설정
     */
    private void loadData() {
        Intent intent = getIntent();
        String strTitle = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
        String strUrl = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");

        // 화면설정
        setTopBar(strTitle, ICON_TYPE.BACK, ICON_TYPE.NONE);
        mfragWebView.loadUrl(strUrl);
    }

    @Override
    public void onBackPressed() {
        // When handleBackPress returns false, the press falls through to the default activity
        // behavior.
        if (!mfragWebView.handleBackPress())
            super.onBackPressed();
    }
}
