package com.alvenor.awards.charge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import org.json.JSONObject;

/**
 * 충전 프래그먼트 - 충전의 메인 탭 프래그먼트 - 무료 충전소를 ViewPager 형태로 표시
 */
public class ChargeFragment extends Fragment {
    private SharedPreferences mPref;

    // View Pager Sliding Tab Strip
    private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip;

    // 충전 탭 하위 View Pager Fragment
    private ChargeFreeFragment mfragChargeFree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_charge, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips setup when the fragment is no longer attached to an activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        BaseApplication.sendAnalyticsWithActivityName("ChargeFragment");
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // PagerSlidingTab Fragment 설정
        mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
        // 바꾸어서 새로운 프래그먼트를 생성한다
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any pager already in the container is replaced. The tag "chargeViewPager" names this
        // one.
        ft.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "chargeViewPager");
        ft.commit();

        // 차지 프래그먼트 생성
        mfragChargeFree = ChargeFreeFragment.newInstance();

        // 탭 타이틀 생성
        String[] sChargeTitleArray = getResources().getStringArray(R.array.charge_tab);
        // 프래그먼트 생성
        Fragment[] fragChargeArray = new Fragment[] { mfragChargeFree };
        mfragPagerSlidingTabStrip.addFragments(fragChargeArray, sChargeTitleArray);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty access token is taken to mean the user is logged in. This runs on every
        // resume, so the count refreshes when the user comes back to this tab.
        if (!"".equals(mPref.getString("com.alvenor.awards.AccessToken", ""))) {
            connectMe();
        } else {
            setMyPoint("0", "0");
        }
    }

    /** 무료 충전소 프래그먼트에 포인트 정보 바인딩 */
    private void setMyPoint(String point, String remainVoteCount) {
        // mfragChargeFree is created in onActivityCreated, which runs before onResume.
        mfragChargeFree.setMyPoint(point, remainVoteCount);
    }

    /** 소리바다 FP 갯수 얻음 */
    public void connectMe() {
        HttpApi.me(getActivity(), mResponseMeOkConnectListener);
    }

    // FP 갯수 얻음
    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                String sTotalPoint = jsonData.getString("Point");
                // The remaining vote count passed is always "0" here, the same as the logged-out
                // case.
                setMyPoint(sTotalPoint, "0");
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };
}
