package com.alvenor.awards.browser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.StringUtil;

/**
 * Web page screen with a titled top bar and an optional banner. Title, address and banner flag
 * come from the extras.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * 브라우저에서 데이터를 로드하기 위해 필요한 Intent Extra 키
     */
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_EXTRA_IS_HIDDEN_BANNER = "isHiddenBanner";

    private WebViewFragment mfragWebView;

    /**
     * This code ties the permission result below back to the request made in loadData.
     */
    private static final int REQUEST_CODE_PERMISSION = 1111;
    private final String[] marrPermission = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면설정
        setContentView(R.layout.activity_web_view);

        initInstance(); // 인스턴스 생성
        loadData(); // 데이터 로딩
    }

    /**
     * 인스턴스 생성
     */
    private void initInstance() {
        mfragWebView = (WebViewFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragWebView);
    }

    /**
     * 데이터 로딩 및 설정
     */
    private void loadData() {
        Intent intent = getIntent();
        String strTitle = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
        String strUrl = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");
        // The banner is shown unless the extra is explicitly true.
        boolean isHiddenBanner = intent.getBooleanExtra(INTENT_EXTRA_IS_HIDDEN_BANNER, false);

        // 화면설정
        setTopBar(strTitle, ICON_TYPE.BACK, ICON_TYPE.NONE);
        // The banner flag is set before the load starts.
        mfragWebView.setHiddenBanner(isHiddenBanner);
        mfragWebView.loadUrl(strUrl);

        // Only these guide, customer center and mission pages ask for storage read access; the
        // denial message refers to image upload. The page keeps loading whatever the user answers.
        // The pages are matched by their path: their callers open them on several hosts.
        if (strUrl.contains("/Guide/app") ||
                strUrl.contains("/Guide/customer_center") ||
                strUrl.contains("/Freecharge/mission")) {
            ActivityCompat.requestPermissions(this, marrPermission, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mfragWebView.handleBackPress())
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 사용자가 거절만 선택한 경우 (ActivityCompat.shouldShowRequestPermissionRationale 가 true 인 상태)
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, marrPermission[0]))
                        AlertDialogManager.showToast(this, R.string.alert_denied_permission_for_upload_image);
                }
                break;
        }
    }
}
