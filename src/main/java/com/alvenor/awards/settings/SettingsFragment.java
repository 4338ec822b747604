/*
 * Settings tab with five navigation rows and two toggles, for auto login and alarm. onCreateView
 * only finds the views. onActivityCreated loads the default SharedPreferences into mPref and
 * attaches the listeners. onResume reads the same preferences to set the toggles and the login
 * row's text. Toggle changes are written straight back under the same keys, and row clicks branch
 * on whether the stored access token is empty. mPref is read by both listeners and by onResume, so
 * it must be assigned in onActivityCreated before any of them run.
 */
package com.alvenor.awards.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.widget.SlideButton;

/**
 * 마이 페이지 탭
 */
public class SettingsFragment extends Fragment {

    private RelativeLayout mlayoutContentLogin;
    private RelativeLayout mlayoutContentHistory;
    private RelativeLayout mlayoutContentCustomerCenter;
    private RelativeLayout mlayoutContentServiceTerms;
    private RelativeLayout mlayoutContentVersionInfo;

    private TextView mtxtLoginId;
    private SlideButton mslideEnableAlarm;
    private SlideButton mslideEnableAutoLogin;
    private Button mslideHandleEnableAlarm;
    private Button mslideHandleEnableAutoLogin;

    private SharedPreferences mPref;

    /**
     * One listener serves both toggles, and the view id picks the preference key. Each change is
     * saved with apply(), which updates the in-memory values at once and writes to disk in the
     * background. The SlideButton track and its separate handle Button are both restyled to the on
     * or off drawable pair, because they are distinct views.
     */
    SlideButton.OnCheckChangedListner mCheckChangedListner = new SlideButton.OnCheckChangedListner() {
        @Override
        public void onCheckChanged(View v, boolean isChecked) {
            SharedPreferences.Editor editor = mPref.edit();
            // Ids other than the two toggles match no case and change nothing.
            switch (v.getId()) {
                case R.id.slideEnableAutoLogin:
                    editor.putBoolean("com.alvenor.awards.AutoLogin", isChecked);
                    editor.apply();
                    if(isChecked){
                        mslideEnableAutoLogin.setBackgroundResource(R.drawable.btn_toggle_background);
                        mslideHandleEnableAutoLogin.setBackgroundResource(R.drawable.btn_toggle_cursor);
                    }else{
                        mslideEnableAutoLogin.setBackgroundResource(R.drawable.btn_toggle_nomal_background);
                        mslideHandleEnableAutoLogin.setBackgroundResource(R.drawable.btn_toggle_cursor_off);
                    }
                    break;
                case R.id.slideEnableAlarm:
                    editor.putBoolean("com.alvenor.awards.EnableAlarm", isChecked);
                    editor.apply();
                    if(isChecked){
                        mslideEnableAlarm.setBackgroundResource(R.drawable.btn_toggle_background);
                        mslideHandleEnableAlarm.setBackgroundResource(R.drawable.btn_toggle_cursor);
                    }else{
                        mslideEnableAlarm.setBackgroundResource(R.drawable.btn_toggle_nomal_background);
                        mslideHandleEnableAlarm.setBackgroundResource(R.drawable.btn_toggle_cursor_off);
                    }
                    break;
            }
        }
    };

    /**
     * One handler serves all five rows. The token is read again on every click, so a login or
     * logout made on another screen since this fragment was created takes effect.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String sAccessToken = mPref.getString("com.alvenor.awards.AccessToken", "");

            switch (v.getId()) {
                case R.id.layoutContentLogin:
                    // An empty token counts as logged out and opens the login screen. Any
                    // non-empty value opens MyPageActivity.
                    if ("".equals(sAccessToken)) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MyPageActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.layoutContentHistory:
                    if ("".equals(sAccessToken)) {
                        // History needs a login: the confirm button gets the click listener from
                        // AlertDialogListener.loginClickListener, and cancel passes null.
                        AlertDialogManager.showAlertDialog(getActivity(),
                                R.string.alert_need_login, R.string.alert_confirm,
                                AlertDialogListener.loginClickListener(getActivity()),
                                R.string.alert_cancel, null);
                    } else {
                        Intent intent = new Intent(getActivity(), HistoryActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.layoutContentCustomerCenter:
                    // Customer center opens the web view screen, passing its title and page
                    // address as the "title" and "url" extras.
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("title", getString(R.string.title_customer_center));
                    intent.putExtra("url", "http://chart.example/Guide/customer_center");
                    startActivity(intent);
                    break;
                case R.id.layoutContentServiceTerms:
                    startActivity(new Intent(getActivity(), ServiceTermsActivity.class));
                    break;
                case R.id.layoutContentVersionInfo:
                    startActivity(new Intent(getActivity(), VersionInfoActivity.class));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mlayoutContentLogin = view.findViewById(R.id.layoutContentLogin);
        mlayoutContentHistory = view.findViewById(R.id.layoutContentHistory);
        mlayoutContentCustomerCenter = view.findViewById(R.id.layoutContentCustomerCenter);
        mlayoutContentServiceTerms = view.findViewById(R.id.layoutContentServiceTerms);
        mlayoutContentVersionInfo = view.findViewById(R.id.layoutContentVersionInfo);

        // Filled in onResume with either the login prompt or the logged-in user's details.
        mtxtLoginId = view.findViewById(R.id.txtLoginId);

        // 토글 슬라이딩 버튼
        mslideEnableAlarm = view.findViewById(R.id.slideEnableAlarm);
        mslideEnableAutoLogin = view.findViewById(R.id.slideEnableAutoLogin);

        // Handle buttons drawn apart from the toggle tracks; the check listener restyles them
        // together with their tracks.
        mslideHandleEnableAlarm = view.findViewById(R.id.slideHandleEnableAlarm);
        mslideHandleEnableAutoLogin = view.findViewById(R.id.slideHandleEnableAutoLogin);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an attached activity there is no Context for the preferences, so mPref stays
        // unset and no listeners are attached.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The same default preferences file that SignUpActivity writes the access token and email
        // address into.
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mslideEnableAlarm.setOnCheckChangedListner(mCheckChangedListner);
        mslideEnableAutoLogin.setOnCheckChangedListner(mCheckChangedListner);

        mlayoutContentLogin.setOnClickListener(mClickListener);
        mlayoutContentHistory.setOnClickListener(mClickListener);
        mlayoutContentCustomerCenter.setOnClickListener(mClickListener);
        mlayoutContentServiceTerms.setOnClickListener(mClickListener);
        mlayoutContentVersionInfo.setOnClickListener(mClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When never set, both toggles default to on, and a missing access token reads as logged
        // out.
        boolean isAutoLogin = mPref.getBoolean("com.alvenor.awards.AutoLogin", true);
        String accessToken = mPref.getString("com.alvenor.awards.AccessToken", "");
        boolean isEnableAlarm = mPref.getBoolean("com.alvenor.awards.EnableAlarm", true);
        String userCode = mPref.getString("com.alvenor.awards.UserCode", "");
        String userEmailAddress = mPref.getString("com.alvenor.awards.UserEmailAddress", "");

        // 자동 로그인 설정 켜기
        if (isAutoLogin) {
            mslideEnableAutoLogin.setChecked(true);
        } else {
            mslideEnableAutoLogin.setChecked(false);
        }

        // 푸시 설정 켜기
        mslideEnableAlarm.setChecked(isEnableAlarm);

        // Logged out shows the plain login prompt. Logged in formats the row text with the email
        // address and the user code as arguments, in that order.
        if ("".equals(accessToken)) {
            mtxtLoginId.setText(getString(R.string.settings_row_content_login));
        } else {
            mtxtLoginId.setText(getString(R.string.settings_row_content_login_info, userEmailAddress, userCode));
        }
    }

}
