/*
 * Chooses and shows a ValtalioAwards placement for the stored user code. onActivityCreated reads
 * the type argument, initializes the SDK and, on API 23 and up, asks for phone-state access. The
 * ad is shown 200 ms later when access is already there, or straight from the permission result
 * once it is granted. showAD checks the user code and the approval flag and then picks the call by
 * type, and resultCallback turns failures into toasts. Every failure, denial or close ends in
 * finish(), which detaches the fragment only through its parent.
 */
package com.alvenor.awards.charge;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.valtalio.mkp.ValtalioAwards;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogManager;

/**
 * Child fragment that shows a ValtalioAwards ad, mission or special ad chosen by type. On failure or
 * close it asks its parent ChargeFreeFragment to remove it.
 */
public class AdsValtalioFragment extends Fragment {

    private static final String TAG = "AdsValtalioFragment";

    public static final String ARGS_TYPE = "type";

    private final static int PERMISSION_REQUEST_READ_PHONE_STATE = 1000;
    private int type;
    /**
     * This flag is static, so every instance shares it. Each onActivityCreated resets it to false
     * before the permission check sets it again.
     */
    private static Boolean isPermissionApproval;

    /**
     * The type travels in the arguments bundle, so it is still there when the fragment is
     * re-created.
     */
    public static AdsValtalioFragment newInstance(int type) {
        AdsValtalioFragment fragment = new AdsValtalioFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || !isAdded())
            return;

        // 트래킹 로그 전송
        BaseApplication.sendAnalyticsWithActivityName("AdsValtalioFragment");

        Bundle args = getArguments();
        // Without arguments or without the key, type is FREE_TYPE_SIMPLE, which showAD maps to
        // showAd.
        type = ChargeFreeFragment.FREE_TYPE_SIMPLE;

        if (args != null)
            type = args.getInt(ARGS_TYPE, ChargeFreeFragment.FREE_TYPE_SIMPLE);

        // Cleared on each creation; only the branches below or a granted request set it back to
        // true.
        isPermissionApproval = false;

        ValtalioAwards.init(getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 단말기 정보 가져오기 권한 체크
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                // The fragment's own requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult. Returning here leaves showAD to that callback.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_REQUEST_READ_PHONE_STATE);

                return;

            } else {

                isPermissionApproval = true;
            }

        } else {

            isPermissionApproval = true;
        }

        // The Handler is created in onActivityCreated on the main thread, so the runnable runs
        // there after 200 ms. showAD re-checks attachment because the fragment may be gone by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAD();
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_READ_PHONE_STATE:
                // A grant shows the ad without the delay. An empty result or a denial shows a
                // toast and asks the parent to remove this fragment.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "Permission ok");
                    isPermissionApproval = true;
                    showAD();

                } else {

                    Log.d(TAG, "Permission always deny");
                    AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
                    finish();
                }
                break;
        }
    }

    private void showAD() {

        if (getActivity() == null || !isAdded())
            return;

        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String strUserId = defaultSharedPref.getString("com.alvenor.awards.UserCode", "");

        // An empty code, or one whose length differs from user_code_length, shows a toast and
        // removes the fragment.
        if ("".equals(strUserId) || strUserId.length() != getResources().getInteger(R.integer.user_code_length)) {
            AlertDialogManager.showToast(getActivity(), R.string.alert_need_user_info);
            finish();
        } else if (!isPermissionApproval) {

            AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
            finish();

        } else {

            // Types other than SIMPLE, ATTENDANCE and SPECIAL show nothing and leave the fragment
            // in place.
            if (type == ChargeFreeFragment.FREE_TYPE_SIMPLE) {
                // SIMPLE maps to showAd, ATTENDANCE to showMission and SPECIAL to showSpecialAd,
                // and all three report back through resultCallback.
                ValtalioAwards.showAd(strUserId, resultCallback);
            } else if (type == ChargeFreeFragment.FREE_TYPE_ATTENDANCE) {
                ValtalioAwards.showMission(strUserId, resultCallback);
            } else if (type == ChargeFreeFragment.FREE_TYPE_SPECIAL) {
                ValtalioAwards.showSpecialAd(strUserId, resultCallback);
            }
        }
    }

    private ValtalioAwards.ResultCallback resultCallback = new ValtalioAwards.ResultCallback() {
        @Override
        public void onCallback(ValtalioAwards.AlertCode alertCode, int errCode, String[] resultData, Context context) {
            // Results that arrive after the fragment is detached are dropped, since the toasts and
            // finish need an attached activity.
            if (getActivity() == null || !isAdded())
                return;

            switch (alertCode) {
                case FAIL:
                    // Codes 1 to 7 and 9 each get their own message; any other code, 8 included,
                    // gets no toast. finish then runs for every FAIL.
                    Log.d(TAG, "FAIL : [" + errCode + "]" + resultData[0]);
                    switch (errCode) {
                        case 1:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_1);
                            break;
                        case 2:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_2);
                            break;
                        case 3:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_3);
                            break;
                        case 4:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_4);
                            break;
                        case 5:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_5);
                            break;
                        case 6:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_6);
                            break;
                        case 7:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_7);
                            break;
                        case 9:
                            AlertDialogManager.showToast(getActivity(), R.string.alert_valtalio_error_9);
                            break;
                    }
                    finish();

                    break;
                // CLOSE only removes the fragment. Alert codes other than FAIL and CLOSE are
                // ignored and leave the fragment in place.
                case CLOSE://닫기 버튼을 눌렀을경우
                    Log.d(TAG, "CLOSE ");
                    finish();

                    break;
            }
        }
    };

    /**
     * This is not Activity.finish: it removes this fragment through
     * ChargeFreeFragment.removeValtalioFragment, and does nothing when the parent is any other
     * fragment or there is none.
     */
    private void finish() {
        if (getParentFragment() instanceof ChargeFreeFragment) {
            ((ChargeFreeFragment) getParentFragment()).removeValtalioFragment();
        }
    }
}
