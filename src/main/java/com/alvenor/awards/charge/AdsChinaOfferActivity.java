/*
 * Lists free-charge options and opens the Waps offer wall for the stored user code. onCreate
 * finishes at once unless a user code of the configured length is stored. Otherwise it fills the
 * list and starts checkPermissions, which asks for phone-state and storage access one at a time
 * and initializes the AppConnect SDK once both are granted, or straight away below API 23. Each
 * grant re-enters checkPermissions, and any denial closes the screen. Item clicks check login,
 * user code and the approval flag before showing offers, and onDestroy closes the SDK instance.
 */
package com.alvenor.awards.charge;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.waps.AppConnect;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;

import java.util.Arrays;
import java.util.List;

public class AdsChinaOfferActivity extends BaseActivity {

    private static final String TAG = "AdsChinaOfferActivity";

    private ListView mlistView;
    private List<String> malistGeneral;
    private ArrayAdapter<String> mAdapter;
    private String[] marrPermission = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Boxed flag set by checkPermissions: false while any permission is missing, true once initSdk
     * is reached. Item clicks read it to decide whether offers may open.
     */
    private Boolean isPermissionApproval;
    private final static int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;
    private final static int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 화면설정
        setContentView(R.layout.activity_alert_list);

        // 트래킹 로그 전송
        BaseApplication.sendAnalyticsWithActivityName("AdsChinaOfferActivity");

        String strUserId = PreferenceManager.getDefaultSharedPreferences(this).getString(
                "com.alvenor.awards.UserCode", "");

        // A missing code, or one whose length differs from the user_code_length resource, is
        // rejected, and the screen closes without building the list.
        if ("".equals(strUserId) || strUserId.length() != getResources().getInteger(R.integer.user_code_length)) {
            AlertDialogManager.showToast(this, R.string.alert_need_user_info);
            finish();
        } else {
            malistGeneral = Arrays.asList(getResources().getStringArray(R.array.free_charge_type));
            mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, malistGeneral);
            mlistView = findViewById(R.id.listCustomAlert);
            mlistView.setAdapter(mAdapter);
            mlistView.setOnItemClickListener(mItemClickListener);


            // Starts the permission chain; the SDK is not initialized until that chain completes.
            checkPermissions();
        }
    }

    @Override
    public void onDestroy() {
        AppConnect.getInstance(this).close();
        super.onDestroy();
    }

    /*
     * Android 6.0(API 23: Marshmallow) 부터 퍼미션을 별도로 Runtime 에 묻어야함.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Both request codes share one path. A grant re-runs checkPermissions, which asks for
            // the next missing permission or, when none is left, initializes the SDK. For example,
            // with neither permission granted, code 1000 comes back, then 1001, then initSdk runs.
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE:
            case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // sdk 초기화 호출
                    checkPermissions();
                } else {
                    // An empty result array also counts as a denial, and the screen closes.
                    AlertDialogManager.showToast(this, R.string.alert_denied_permission);
                    finish();
                }
                break;
        }
    }

    /**
     * sdk 초기화 및 표출
     */
    private void initSdk() {
        // 1. 앱 실행시 초기화
        AppConnect.getInstance(getString(R.string.key_waps), "default", this);

        // 2. 팝업광고 활성화
        AppConnect.getInstance(this).initPopAd(this);
    }

    /**
     * 권한 체크
     */
    private void checkPermissions() {

        try {
            isPermissionApproval = false;
            boolean checkAppPermission = true;

            // Below API 23 no runtime request is made, and the SDK is initialized directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                int[] requestCodes = new int[]{MY_PERMISSION_REQUEST_READ_PHONE_STATE, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE};

                // Only the first missing permission is requested, with its own request code, and
                // the loop stops. The next one is asked for when that result arrives.
                for (int i = 0; i < permissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        checkAppPermission = false;
                        ActivityCompat.requestPermissions(this, new String[]{permissions[i]}, requestCodes[i]);
                        break;
                    }
                }
            }

            // 접근 권한 여부에 따른 처리
            if (checkAppPermission) {

                isPermissionApproval = true;
                initSdk();

            }
        } catch (Throwable e) {
            // Any failure while checking or initializing is only logged, and the flag keeps
            // whatever value it had reached.
            Log.e(TAG, "", e);
        }
    }

    /***
     * 리스트뷰 아이템 클릭
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Activity 상태값을 확인한다.
            if (isFinishing()) return;

            // The user code and access token are read fresh on each click instead of being kept
            // from onCreate.
            SharedPreferences defaultSharedPref = PreferenceManager
                    .getDefaultSharedPreferences(AdsChinaOfferActivity.this);
            String strUserId = defaultSharedPref.getString("com.alvenor.awards.UserCode", "");

            // The checks run in order. With no access token, the user is asked to log in; a
            // wrong-length user code points to settings; missing permissions show a toast and
            // restart the request chain. Only when all of these pass is the clicked label
            // examined.
            if ("".equals(defaultSharedPref.getString("com.alvenor.awards.AccessToken", ""))) {
                AlertDialogManager.showAlertDialog(AdsChinaOfferActivity.this, R.string.alert_need_login,
                        R.string.alert_confirm, AlertDialogListener.loginClickListener(AdsChinaOfferActivity.this),
                        R.string.alert_cancel, null);
            } else if (strUserId.length() != getResources().getInteger(R.integer.user_code_length)) {
                AlertDialogManager.showAlertDialog(AdsChinaOfferActivity.this, R.string.alert_need_user_info,
                        AlertDialogListener.goSettingsClickListener());
            } else if (!isPermissionApproval) {
                AlertDialogManager.showToast(AdsChinaOfferActivity.this, R.string.alert_denied_permission);
                checkPermissions();
            } else {
                String strClickedName = mAdapter.getItem(position);
                // Only the label made of a middle dot, a space and "Waps" opens the offer wall;
                // other items do nothing.
                if (strClickedName.equals("·\u0020Waps")) {
                    // 3. 오퍼월 화면 표출
                    AppConnect.getInstance(AdsChinaOfferActivity.this).showOffers(AdsChinaOfferActivity.this, strUserId);
                }
            }
        }
    };
}
