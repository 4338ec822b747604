/*
 * Shows the NAS offer wall inside a parent screen, but only once the runtime permissions it needs
 * are held. After the activity is created, checkPermissions walks three permissions and requests
 * the first one that is missing. onRequestPermissionsResult runs checkPermissions again on a
 * grant, so the permissions are asked for one by one until none is missing, and only then is the
 * wall initialised and opened with the stored user code. A denial, or the wall's close callback,
 * goes through finish, which asks a ChargeFreeFragment parent to remove this fragment.
 */
package com.alvenor.awards.charge;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.ixvofen.naswall.NASWall;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogManager;

/**
 * 광고 - NAS
 */
public class AdsNasFragment extends Fragment {

    private static final String TAG = "AdsNasFragment";

    /**
     * There is one request code per permission, and onRequestPermissionsResult handles all three
     * the same way, so any of them leads back to checkPermissions.
     */
    private static final int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 1000;
    private static final int MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE = 1001;
    private static final int MY_PERMISSION_REQUEST_GET_ACCOUNTS = 1002;


    /**
     * Reset to false at the start of each check and set to true only after every permission has
     * passed, just before the wall is initialised.
     */
    private Boolean isPermissionApproval;


    public static AdsNasFragment newInstance () {
        return new AdsNasFragment ();
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);

        if (getActivity () == null || !isAdded ()) return;

        //Analytics send.
        BaseApplication.sendAnalyticsWithActivityName (TAG);

        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE:
            case MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE:
            case MY_PERMISSION_REQUEST_GET_ACCOUNTS:
                // Only the first result is read because each request carries a single permission.
                // A grant runs the check again, which moves on to the next missing permission, or
                // opens the wall when none is left. An empty result array, as for an interrupted
                // request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    // 사용자가 권한을 허용하지 않음.

                    AlertDialogManager.showToast(getActivity(), R.string.alert_denied_permission);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing when the parent is not a ChargeFreeFragment, and the fragment then stays in
     * place.
     */
    private void finish() {
        if (getParentFragment() instanceof ChargeFreeFragment) {
            ((ChargeFreeFragment) getParentFragment()).removeNasFragment();
        }
    }

    private void checkPermissions() {

        try {
            isPermissionApproval = false;

            //[권한]체크
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){


                String[] permissions = new String[] {
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.GET_ACCOUNTS
                };

                // Must stay parallel to permissions, since index i pairs a permission with
                // its request code.
                int[] permissionIds = new int[] {
                        MY_PERMISSION_REQUEST_READ_PHONE_STATE,
                        MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE,
                        MY_PERMISSION_REQUEST_GET_ACCOUNTS
                };

                //필요한 권한들을 체크한다.
                for(int i=0; i < permissions.length; i++) {
                    int permissionCheck = ActivityCompat.checkSelfPermission (getContext (),
                            permissions[i]);

                    // 권한이 부여되지 않았다면 하나씩 요청한다.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{permissions[i]}, permissionIds[i]);
                        // Stops at the first missing permission and lets the result callback
                        // resume the check, so only one request is pending at a time.
                        return;
                    }
                }
            }


            isPermissionApproval = true;

            // A failed init is only printed, and the wall is still opened afterwards.
            try {
                //초기화
                NASWall.init (getActivity (), false);
            } catch (Exception e) {
                e.printStackTrace ();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
            // An empty string is passed to the wall when no user code is stored.
            String userKey = prefs.getString ("com.alvenor.awards.UserCode", "");

            //open nas wall
            NASWall.open (getActivity (), userKey);


            // Closing the wall removes this fragment through finish.
            NASWall.setOnCloseListener (mOnCloseListener);
        } catch (Throwable e) {
            Log.e (TAG, "", e);
        }


    }

    private NASWall.OnCloseListener mOnCloseListener = new NASWall.OnCloseListener () {
        @Override
        public void OnClose () {

            finish ();
        }
    };
}
