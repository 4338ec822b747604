/*
 * Fragment that shows the user's point total and, optionally, an exchangeable point amount with a
 * divider. Each setter writes to its view when the view exists; before onCreateView has run, it
 * stores the value in the arguments bundle instead. onActivityCreated then reads those arguments
 * and calls the setters again, now with the views in place. The two text values are shown through
 * HTML-formatted string resources.
 */
package com.alvenor.awards.charge;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.utils.StringUtil;

/**
 * 팬포인트 충전/선물 화면 > 내 팬포인트 정보
 */
public class FanpointInfoFragment extends Fragment {
	private TextView mtxtMyPoint;
	private TextView mtxtExchangeableFanpoint;
	private LinearLayout mlayoutExchangeableFanpoint;
	private View mviewMiddlebar;

	// Arguments
	private static final String ARGS_MY_POINTS = "myPoints";
	private static final String ARGS_EXCHANGEABLE_FAN_POINT = "exchangeableFanpoint";
	private static final String ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT = "visibleExchangeableFanpoint";

	/**
	 * One-argument factory that hides the exchangeable area and sets that amount to "0".
	 */
	public static FanpointInfoFragment newInstance(String myPoints)
	{
		FanpointInfoFragment fragment = new FanpointInfoFragment();
		
		// 팬포인트 충전 화면
		fragment.setMyPoints(myPoints);
		fragment.setExchangeableFanpoint("0");
		fragment.setVisibleExchangeableFanpoint(false);
		
		return fragment;
	}	

	/**
	 * Stores only the two text values and leaves the visibility key absent, so onActivityCreated
	 * keeps the area as the layout defines it.
	 */
	public static FanpointInfoFragment newInstance(String myPoints, String exchangeableFanpoint) {
		FanpointInfoFragment fragment = new FanpointInfoFragment();
		
		fragment.setMyPoints(myPoints);
		fragment.setExchangeableFanpoint(exchangeableFanpoint);
		
		return fragment;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_fan_point_info, container, false);

		mviewMiddlebar = rootView.findViewById(R.id.viewMiddlebar);
		mlayoutExchangeableFanpoint = rootView.findViewById(R.id.layoutExchangeableFanpoint);
		mtxtMyPoint = rootView.findViewById(R.id.txtMyPoint);
		mtxtExchangeableFanpoint = rootView.findViewById(R.id.txtExchangeableFanpoint);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Skips restoring when the fragment has no host, since the setters need one to read string
		// resources.
		if (null == getActivity() || false == isAdded()) {
			return;
		}
		
		// set arguments
		Bundle args = getArguments();
		if (null != args) {
			setMyPoints(args.getString(ARGS_MY_POINTS));
			setExchangeableFanpoint(args.getString(ARGS_EXCHANGEABLE_FAN_POINT));
			// Visibility is applied only when it was stored, because getBoolean would otherwise
			// return false and hide the area.
			if (args.containsKey(ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT))
				setVisibleExchangeableFanpoint(args.getBoolean(ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT));
		}
	}
	
	public void setMyPoints( String myPoints ) {
		// setMyPoints() is called before onActivityCreated()
		if (null == mtxtMyPoint) {
			// reserve Arguments
			Bundle args = getArguments();
			// Reuses any existing bundle so that values stored by the other setters are kept.
			if (null == args) {
				args = new Bundle();
			}
			args.putString(ARGS_MY_POINTS, myPoints);
			this.setArguments(args);
			return;
		}
		
		// getString needs an attached host, so the update is dropped when the fragment is
		// detached.
		if (null == getActivity() || false == isAdded()) {
			return;
		}
		
		String title = getString(R.string.my_point_info_my_points, StringUtil.evl(myPoints, "0"));
		
		mtxtMyPoint.setText(StringUtil.changeStringFromHtml(title));
	}

	/**
	 * 교환 가능 팬포인트 영역 표시 여부 설정
	 */
	public void setVisibleExchangeableFanpoint( boolean visible ) {
		// Before the view is created it is kept in the arguments, like setMyPoints.
		if (null == mlayoutExchangeableFanpoint) {
			Bundle args = getArguments();
			if (null == args) {
				args = new Bundle();
			}
			args.putBoolean(ARGS_VISIBLE_EXCHANGEABLE_FAN_POINT, visible);
			this.setArguments(args);
		} else {
			// The divider is toggled together with the area, so no stray bar remains when the area
			// is hidden.
			if ( visible ) {
				mviewMiddlebar.setVisibility(View.VISIBLE);
				mlayoutExchangeableFanpoint.setVisibility(View.VISIBLE);
			}else {
				mviewMiddlebar.setVisibility(View.GONE);
				mlayoutExchangeableFanpoint.setVisibility(View.GONE);
			}
		}
	}

	public void setExchangeableFanpoint( String exchangeableFanpoint ) {
		// setExchangeableFanpoint() is called before onActivityCreated()
		if (null == mtxtExchangeableFanpoint) {
			// reserve Arguments
			Bundle args = getArguments();
			if (null == args) {
				args = new Bundle();
			}
			// Like setMyPoints, this keeps the value in the shared arguments bundle until the view
			// exists.
			args.putString(ARGS_EXCHANGEABLE_FAN_POINT, exchangeableFanpoint);
			this.setArguments(args);
			return;
		}
		
		if (null == getActivity() || false == isAdded()) {
			return;
		}
		
		String title = getString(R.string.fan_point_info_exchangeable_fan_point, StringUtil.evl(exchangeableFanpoint, "0"));
		
		mtxtExchangeableFanpoint.setText(StringUtil.changeStringFromHtml(title));
	}
}
