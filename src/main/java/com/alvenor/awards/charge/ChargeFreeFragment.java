/*
 * Shows a grid of free-charge buttons, a banner and a point summary, and sends each tapped button
 * to a web page, an activity or a child ad fragment with no view. On resume, with no stored access
 * token it fetches the button list at once and shows zero points; with a token it first fetches
 * the user's info, shows the point, then fetches the buttons, and it also fetches them after an
 * error reply. The button reply rebuilds arrGridButton in a fixed order, sizes the grid from the
 * first cell's measured height and only then attaches the adapter. A tap must pass login, user
 * code and phone checks before the switch on its button type. The valtalio, nas and tapjoy ad
 * fragments are each kept under one tag, and a new one replaces the old.
 */
package com.alvenor.awards.charge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.OSUtil;
import com.alvenor.awards.view.ExpandableHeightGridView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Point values reach the point child either directly or through the buffered
 * msPoint/msRemainVoteCount when that child is not yet known.
 */
public class ChargeFreeFragment extends Fragment {
	// 무료충전 버튼 타입
	public static final int FREE_TYPE_SPECIAL = 1;
	public static final int FREE_TYPE_ATTENDANCE = 2;
	public static final int FREE_TYPE_BONUS = 3;
	public static final int FREE_TYPE_FANDOM = 4;
	public static final int FREE_TYPE_OK_CASHBAG = 5;
	public static final int FREE_TYPE_SIMPLE = 6;
	public static final int FREE_TYPE_MISSION = 7;
	public static final int FREE_TYPE_INAPP = 8;
	public static final int FREE_TYPE_CARD_POINT = 9;
	public static final int FREE_TYPE_FAN_POINT = 10;
	public static final int FREE_TYPE_DONATE = 11;
	public static final int FREE_TYPE_VIDEO = 12;
	public static final int FREE_TYPE_OK_CASHBAG_GIFT = 13;
	private ImageView mbtnBanner;
	private NestedScrollView mscrContainer;
	private ExpandableHeightGridView gridButton;
	/**
	 * Shared with adapterGridButton, so a grid position is also an index into this list; the
	 * button reply clears and refills it.
	 */
	private ArrayList<GridButtonAdapter.GridButtonColumn> arrGridButton;
	private GridButtonAdapter adapterGridButton;
	/**
	 * Looked up by id in the child fragment manager in onActivityCreated and null until then;
	 * setMyPoint buffers values while it is null.
	 */
	private MyPointInfoFragment mfragMyPointInfo;

	private SharedPreferences mPref;
	private boolean misGooglePlayServicesAvailable = false;
	/**
	 * Holds the last values given to setMyPoint while mfragMyPointInfo was null; onActivityCreated
	 * passes them on once the child is found.
	 */
	private String msPoint = "0";
	private String msRemainVoteCount = "0";

	public static ChargeFreeFragment newInstance() {
		return new ChargeFreeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_charge_free, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Stops the setup when the fragment is detached, since getView and getActivity are used
		// just below.
		if(getActivity() == null || isAdded() == false)
			return;

		mbtnBanner = getView().findViewById(R.id.btnBanner);
		mbtnBanner.setOnClickListener(mClickListener);

		mscrContainer = getView().findViewById(R.id.scrContainer);

		gridButton = getView().findViewById(R.id.gridButton);
		gridButton.setExpanded(true);	// Expand scroll
		gridButton.setOnItemClickListener(mItemClickListener);

		arrGridButton = new ArrayList<>();
		// The adapter is built here but set on the grid only in the button reply, so the grid has
		// no cells to tap until the server answers.
		adapterGridButton = new GridButtonAdapter(getActivity(), arrGridButton);

		// Point Info
		mfragMyPointInfo = (MyPointInfoFragment) getChildFragmentManager().findFragmentById(R.id.fragMyPointInfo);

		// Set SharedPreferences
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Passes on values that setMyPoint buffered before the point child was looked up; with
		// none buffered these are the initial "0" strings.
		setMyPoint(msPoint, msRemainVoteCount);

		// Checked once per view creation and reused by the special and attendance buttons.
		misGooglePlayServicesAvailable = OSUtil.isGooglePlayServicesAvailable(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// 서버연동
		if("".equals(mPref.getString("com.alvenor.awards.AccessToken", ""))) {
			// Without a token there is no user to query, so only the public button list is fetched
			// and both values are shown as "0".
			connectShowFreeButton();

			setMyPoint("0", "0");
		} else {
			// With a token, connectMe fetches the user's point and its success or error listener
			// then fetches the buttons.
			connectMe();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Preferences are read on each tap, so a login or phone check done in another screen
			// takes effect without reloading this fragment.
			String sAccessToken = mPref.getString("com.alvenor.awards.AccessToken", "");
			String sIsPhoneNumberAuth = mPref.getString("com.alvenor.awards.IsPhoneNumberAuth", "");
			String sUserCode = mPref.getString("com.alvenor.awards.UserCode", "");
			String sPhoneNumberCountry = mPref.getString("com.alvenor.awards.PhoneNumberCountry", "");

			if("".equals(sAccessToken)) {
				AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(getActivity()), R.string.alert_cancel, null);
				return;
			}
			// 유저코드 유효성 검사
			if(sUserCode.length() != getResources().getInteger(R.integer.user_code_length)) {
				// The stored user code must have exactly the length given by the integer resource;
				// an empty code fails here too.
				AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_user_info, R.string.alert_confirm, AlertDialogListener.goSettingsClickListener());
				return;
			}
			// 휴대폰 인증 여부 검사
			if("Y".equals(sIsPhoneNumberAuth) == false) {
				AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_phone_auth, R.string.alert_confirm, AlertDialogListener.phoneAuthClickListener(getActivity()), R.string.alert_cancel, null);
				return;
			}

			// The tapped position indexes arrGridButton directly, which is valid because the
			// adapter shows this same list in the same order.
			switch(arrGridButton.get(position).iType) {
				case FREE_TYPE_SPECIAL:	// 충전소
					// The special charge needs Google Play services first; only then is the device
					// language checked, and just Korean (any case, since it is upper-cased) opens
					// it.
					if(misGooglePlayServicesAvailable == false) {
						AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_google_play);
						return;
					}

					// 한국어만 사용가능
					if("KO".equals(LocaleUtil.getLanguage().toUpperCase()))
						addValtalioFragment(FREE_TYPE_SPECIAL);
					else
						AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_unavailable_feature);
					break;
				case FREE_TYPE_ATTENDANCE: // 출석체크
					// Attendance adds a check beyond the special button: the stored phone country
					// code must be "82" before the language test below runs.
					if(misGooglePlayServicesAvailable == false) {
						AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_google_play);
						return;
					} else {
						// 한국폰 검사
						if("82".equals(sPhoneNumberCountry) == false) {
							AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_not_korea_language);
							return;
						}
					}

					if("KO".equals(LocaleUtil.getLanguage().toUpperCase()))
						addValtalioFragment(FREE_TYPE_ATTENDANCE);
					else
						AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_unavailable_feature);
					break;
				case FREE_TYPE_SIMPLE: // 간편충전
					// The simple charge has no checks past the shared login, user code and phone
					// gates.
					addNasFragment();
					break;
				case FREE_TYPE_MISSION: // 미션
					// Unlike the other web buttons, the mission page opens in WebEventActivity.
					Intent mi = new Intent(getActivity(), WebEventActivity.class);
					mi.putExtra("url", "http://charge.example/Freecharge/mission");
					mi.putExtra("title", getString(R.string.title_charge));
					startActivity(mi);
					break;
				case FREE_TYPE_CARD_POINT: // 카드포인트
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url", "http://charge.example/paycube/card_pay");
					intent.putExtra("title", getString(R.string.title_charge));
					startActivity(intent);
					break;
				case FREE_TYPE_FAN_POINT: // 팬포인트
					startActivity(new Intent(getActivity(), ChargeFanpointActivity.class));
					break;
				case FREE_TYPE_BONUS: // 보너스
					// Bonus and video both use the "tapjoy" tag, differing only in the view type
					// string, so opening one removes the other.
					addTapjoyFragment("ShowRewardAndroid");
					break;
				case FREE_TYPE_FANDOM: // 팬덤소식
					Intent fi = new Intent(getActivity(), WebViewActivity.class);
					fi.putExtra("url", "http://charge.example/Freecharge/fandom");
					fi.putExtra("title", getString(R.string.title_charge));
					startActivity(fi);
					break;
				case FREE_TYPE_VIDEO: // 동영상
					addTapjoyFragment("ShowVideoAndroid");
					break;
				case FREE_TYPE_OK_CASHBAG: // OCB 캐시백
					Intent oi = new Intent(getActivity(), WebViewActivity.class);
					oi.putExtra("url", "http://charge.example/paycube/ocb_pay");
					oi.putExtra("title", getString(R.string.title_charge));
					// Only the OCB page is opened with the isHiddenBanner extra set.
					oi.putExtra("isHiddenBanner", true);
					startActivity(oi);
					break;
				case FREE_TYPE_OK_CASHBAG_GIFT: // OCB 기프트
					// Opened in WebBrowserActivity with no title extra, like the banner.
					Intent ki = new Intent(getActivity(), WebBrowserActivity.class);
					ki.putExtra("url", "https://m.okcashbag.com/event/online/appInstall/welcome/appInstallMis.mocb");
					startActivity(ki);
					break;
				case FREE_TYPE_INAPP: // 인앱결제
					startActivity(new Intent(getActivity(), ChargePaidActivity.class));
					break;
				case FREE_TYPE_DONATE: // 기부 후원
					startActivity(new Intent(getActivity(), ChargeDonateActivity.class));
					break;
				// A type with no case here, such as one added to the list without a branch, does
				// nothing when tapped.
				default:
					break;
			}
		}
	};

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the banner uses this listener; other view ids fall through with no action.
			switch(view.getId()) {
				case R.id.btnBanner:
					Intent ki = new Intent(getActivity(), WebBrowserActivity.class);
					ki.putExtra("url", "http://charge.example/Movesite");
					startActivity(ki);
					break;
			}
		}
	};

	/**
	 * Replaces any existing "valtalio" child with a new one of the given type. It is added with no
	 * container, so it has no place in the layout. The remove and the add are committed as
	 * separate transactions, in that order.
	 */
	public void addValtalioFragment(int type) {
		// The child fragment manager can only be used while attached, so a detached call is
		// dropped.
		if(getActivity() == null || isAdded() == false)
			return;

		AdsValtalioFragment fvaltalio = (AdsValtalioFragment) getChildFragmentManager().findFragmentByTag("valtalio");
		if(fvaltalio != null) {
			// The remove is committed as its own transaction before the add below, so the tag is
			// not held by two fragments at once.
			removeValtalioFragment();
		}

		fvaltalio = AdsValtalioFragment.newInstance(type);

		// add Fragment
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Both commits use commitAllowingStateLoss, so they go through even after the state is
		// saved, at the cost of losing them if the activity is restored.
		ft.add(fvaltalio, "valtalio");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes the "valtalio" child if one exists; with none it does nothing.
	 */
	public void removeValtalioFragment() {
		if(getActivity() == null || isAdded() == false)
			return;

		AdsValtalioFragment fvaltalio = (AdsValtalioFragment) getChildFragmentManager().findFragmentByTag("valtalio");
		if(fvaltalio != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(fvaltalio);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same replace-then-add pattern as addValtalioFragment, under the tag "nas".
	 */
	public void addNasFragment() {
		if(getActivity() == null || isAdded() == false)
			return;

		AdsNasFragment fnas = (AdsNasFragment) getChildFragmentManager().findFragmentByTag("nas");
		if(fnas != null) {
			removeNasFragment();
		}

		fnas = AdsNasFragment.newInstance();

		// add Fragment
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(fnas, "nas");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes the "nas" child if present; otherwise it has no effect.
	 */
	public void removeNasFragment() {
		if(getActivity() == null || isAdded() == false)
			return;

		AdsNasFragment fnas = (AdsNasFragment) getChildFragmentManager().findFragmentByTag("nas");
		if(fnas != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(fnas);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern under the tag "tapjoy". sViewType is passed to the new fragment, so the bonus
	 * and video buttons share one slot and each replaces the other.
	 */
	public void addTapjoyFragment(String sViewType) {
		if(getActivity() == null || isAdded() == false)
			return;

		AdsTapjoyFragment ftapjoy = (AdsTapjoyFragment) getChildFragmentManager().findFragmentByTag("tapjoy");
		if(ftapjoy != null) {
			removeTapjoyFragment();
		}

		ftapjoy = AdsTapjoyFragment.newInstance(sViewType);

		// add Fragment
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(ftapjoy, "tapjoy");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes the "tapjoy" child if present, whichever view type it was created with.
	 */
	public void removeTapjoyFragment() {
		if(getActivity() == null || isAdded() == false)
			return;

		AdsTapjoyFragment ftapjoy = (AdsTapjoyFragment) getChildFragmentManager().findFragmentByTag("tapjoy");
		if(ftapjoy != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(ftapjoy);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Writes to the point child when it is known, otherwise stores both strings for
	 * onActivityCreated to pass on; calls while detached are ignored.
	 */
	public void setMyPoint(String point, String remainvote) {
		if(getActivity() == null || isAdded() == false)
			return;

		if(mfragMyPointInfo == null) {
			msPoint = point;
			msRemainVoteCount = remainvote;
		} else {
			mfragMyPointInfo.setValue(point, remainvote);
		}
	}

	/**
	 * Sets the grid's height by hand from the first cell, assuming two columns and equal-height
	 * cells with a 16dp gap between rows.
	 */
	private void setDynamicGridHeight() {
		int size = adapterGridButton.getCount(); // 개수
		if(size == 0)
			return;

		// Builds a throwaway first cell with no recycled view just to measure it; an empty list
		// leaves the height unchanged.
		View view = adapterGridButton.getView(0, null, gridButton);

		if(view == null)
			return;

		// Passing 0 for both specs means UNSPECIFIED, so the cell reports its natural size.
		view.measure(0, 0);

		int height = view.getMeasuredHeight();

		// 두줄 이상부터는 줄 사이마다 16dp씩 증가
		if(size > 2) {
			// Rows are size/2 rounded up: size 5 gives 2, the remainder makes it 3, so gap is 2
			// and height is 3 cells plus 32dp in pixels. Sizes 1 and 2 skip this branch and stay
			// one cell high.
			int rows = size / 2;
			if(size % 2 != 0)
				rows++;
			int gap = rows - 1;
			if(gap < 0)
				gap = 0;
			height = height * rows + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gap * 16, getResources().getDisplayMetrics());
		}

		// The existing params object is changed and set again so the new height triggers a layout.
		ViewGroup.LayoutParams params = gridButton.getLayoutParams();
		params.height = height;
		gridButton.setLayoutParams(params);

		// grid height fix에서 scroll top fix min를 200 줌.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Run after 200ms so the scroll happens after the resized grid is laid out; the
				// Handler uses the looper of the thread running this callback.
				mscrContainer.scrollTo(0, 0);
			}
		}, 200);
    }

	// region 서버 요청
	private void connectMe() {
		// Both listeners below end by calling connectShowFreeButton, so the button list follows
		// the user request.
		HttpApi.me(getActivity(), mResponseMeOkConnectListener, mResponseMeErrorConnectListener);
	}

	private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// A missing data object or Point key throws and reaches the catch below, which
				// shows an error dialog and skips the button fetch.
				JSONObject json = response.getJSONObject("data");

				String point = json.getString("Point");
				// The remaining vote count is not read from the reply; it is shown as "0".
				String remainvote = "0";

				// Writes to the point child directly, bypassing the buffering in setMyPoint.
				mfragMyPointInfo.setValue(point, remainvote);

				// 무료충전 버튼 연동
				connectShowFreeButton();
			} catch(Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
			}
		}
	};

	private DefaultHttpApi.ResponseErrorListener mResponseMeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
		@Override
		public void onErrorResponse(JSONObject response) {
			try {
				// optString gives an empty string when the key is absent, so the dialog then shows
				// no text.
				String message = response.optString("message");

				AlertDialogManager.showAlertDialog(getActivity(), message);

				// The button list is still fetched after a failed user request, so the grid can
				// appear anyway.
				connectShowFreeButton();
			} catch(Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
			}
		}
	};

	private void connectShowFreeButton() {
		// Only a success listener is passed, so a failed request adds nothing here.
		HttpApi.showChargeButton(getActivity(), mResponseShowFreeButtonOkConnectListener);
	}

	private DefaultHttpApi.ResponseSuccessListener mResponseShowFreeButtonOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				JSONObject json = response.getJSONObject("data");
				json = json.getJSONObject("Button");

				// Cleared first so each resume replaces the previous buttons instead of appending
				// to them.
				arrGridButton.clear();

				// Each flag adds its button only when its value is "Y" in any case; an absent key
				// gives an empty string and no button. The order of these checks is the order of
				// the grid.
				String str = json.optString("Simple_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_SIMPLE, R.drawable.btn_free_simple));
				}

				str = json.optString("Special_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_SPECIAL, R.drawable.btn_free_special));
				}

				str = json.optString("Attendance_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_ATTENDANCE, R.drawable.btn_free_attendance));
				}

				str = json.optString("Mission_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_MISSION, R.drawable.btn_free_mission));
				}

				str = json.optString("Bonus_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_BONUS, R.drawable.btn_free_bonus));
				}

				str = json.optString("Video_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_VIDEO, R.drawable.btn_free_video));
				}

				str = json.optString("Fandom_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_FANDOM, R.drawable.btn_free_fandom));
				}

				str = json.optString("OCB_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_OK_CASHBAG, R.drawable.btn_free_ok_cashbag));
				}

				str = json.optString("OCB_Gift_Android");
				if(str != null && str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_OK_CASHBAG_GIFT, R.drawable.btn_free_ok_gift));
				}

				str = json.optString("CardPoint_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_CARD_POINT, R.drawable.btn_free_card_point));
				}

				str = json.optString("InApp_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_INAPP, R.drawable.btn_free_inapp));
				}

				str = json.optString("Fanpoint_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_FAN_POINT, R.drawable.btn_free_fan_point));
				}

				str = json.optString("Gift_Android");
				if(str!=null &&
						str.toUpperCase().equals("Y")) {
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_DONATE, R.drawable.btn_free_donate));
				}

				// GridView Height 연동
				setDynamicGridHeight();
				// GridAdapter 연동
				gridButton.setAdapter(adapterGridButton);
			} catch(Exception e) {
				// A reply without the data or Button object lands here; the list may already be
				// cleared, and the grid keeps any adapter set earlier.
				AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
			}
		}
	};
	// endregion
}
