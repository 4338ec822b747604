/*
 * Shows the user's point balance and remaining vote count, with a mode that hides the vote count
 * and repaints the point area. Every setter works in two phases. Before onCreateView has run, the
 * view fields are null, so values are written into the arguments Bundle. Afterwards they are
 * applied straight to the views. onActivityCreated replays whatever the Bundle holds onto the
 * freshly inflated views, so values from newInstance, from onInflate's XML attributes or from
 * early setter calls all reach the screen. The view fields are never cleared, so once a view has
 * been built, later setter calls take the direct path.
 */
package com.alvenor.awards.charge;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.utils.StringUtil;

/**
 * 내 포인트 정보 프래그먼트
 */
public class MyPointInfoFragment extends Fragment {
    /**
     * Bundle keys shared by the setters, which write them while no view exists, and
     * onActivityCreated, which reads them back.
     */
    private static final String ARGS_MY_POINTS = "myPoints";
    private static final String ARGS_REMAIN_VOTE_COUNT = "remainVoteCount";
    private static final String ARGS_IS_SHOW_REMAIN_VOTE_COUNT = "isShowRemainVoteCount";
    private static final String ARGS_IS_SHOW_ORIGIN_MY_POINT_LAYOUT = "isShowOriginMyPointLayout";

    /**
     * View references filled in onCreateView; mtxtMyPointValue being null is how the setters tell
     * that the view has not been built yet.
     */
    private LinearLayout mlayoutMyPoint;
    private LinearLayout mlayoutRemainVoteCount;
    private TextView mtxtMyPointTitle;
	private TextView mtxtMyPointValue;
	private TextView mtxtRemainVoteCountTitle;
    private TextView mtxtRemainVoteCountValue;
    private View mviewBar;

    /**
     * Defaults to zero points and zero votes, with the vote section shown and the standard point
     * colours.
     */
    public static MyPointInfoFragment newInstance() {
        return newInstance("0", "0");
    }

    public static MyPointInfoFragment newInstance(String myPoints, String remainVoteCount) {
		return newInstance(myPoints, remainVoteCount, true);
	}

    public static MyPointInfoFragment newInstance(String myPoints, String remainVoteCount, boolean isShowRemainVoteCount) {
        return newInstance(myPoints, remainVoteCount, isShowRemainVoteCount, false);
    }

    /**
     * 뉴 인스턴스
     * @param myPoints            내 포인트
     * @param remainVoteCount     잔여 투표 수
     * @param isShowRemainVoteCount 잔여 투표 레이아웃 보이기 여부
     * @param isShowOriginMyPointLayout 잔여 투표 레이아웃을 숨길 때 기본 포인트 색상을 사용할지의 여부
     * @return 생성된 프래그먼트
     */
    public static MyPointInfoFragment newInstance(String myPoints, String remainVoteCount, boolean isShowRemainVoteCount, boolean isShowOriginMyPointLayout) {
        // The new fragment has no view, so both calls below take their deferred branch and only
        // fill a new arguments Bundle.
        MyPointInfoFragment fragment = new MyPointInfoFragment();
        fragment.setValue(myPoints, remainVoteCount);
        fragment.showRemainVoteCount(isShowRemainVoteCount, isShowOriginMyPointLayout);
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_point_info, container, false);

        mlayoutMyPoint = view.findViewById(R.id.layoutMyPoint);
        mlayoutRemainVoteCount = view.findViewById(R.id.layoutRemainVoteCount);
        mtxtMyPointTitle = view.findViewById(R.id.txtMyPointTitle);
        mtxtMyPointValue = view.findViewById(R.id.txtMyPointValue);
        mtxtRemainVoteCountTitle = view.findViewById(R.id.txtRemainVoteCountTitle);
        mtxtRemainVoteCountValue = view.findViewById(R.id.txtRemainVoteCountValue);
        mviewBar = view.findViewById(R.id.viewBar);

        return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) {
            return;
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys come back as null here; setValue passes them to StringUtil.evl with "0"
            // as the second argument.
            setValue(arguments.getString(ARGS_MY_POINTS), arguments.getString(ARGS_REMAIN_VOTE_COUNT));
            // The defaults true and false match those of the shorter newInstance overloads, so a
            // Bundle lacking the flags shows the vote section in standard colours.
            showRemainVoteCount(arguments.getBoolean(ARGS_IS_SHOW_REMAIN_VOTE_COUNT, true), arguments.getBoolean(ARGS_IS_SHOW_ORIGIN_MY_POINT_LAYOUT, false));
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        if (attrs == null) return;

        // 속성 값 읽기. (인덱스 1: 잔여 투표 보이기, 인덱스 0: 기본 포인트 레이아웃)
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyPointInfoFragment, 0, 0);
        try {

            // For a fragment declared in XML this runs before onCreateView, so the call only
            // stores the two flags in the arguments Bundle for onActivityCreated to apply.
            showRemainVoteCount(ta.getBoolean(R.styleable.MyPointInfoFragment_isShowRemainVoteCount, true), ta.getBoolean(R.styleable.MyPointInfoFragment_isShowOriginMyPointLayout, false));
        } catch (Exception e) {
            // A failure while reading attributes is only logged; the finally block still recycles
            // the TypedArray.
            e.printStackTrace();
        } finally {
            ta.recycle(); // 반드시 추가할것~!
        }
    }

    public void setValue(String myPoints, String remainVoteCount) {
        // Chooses between applying now, when the view has been built, and storing the values in
        // the arguments for later.
        if (mtxtMyPointValue != null) {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Both values are inserted into format strings and rendered as HTML below, so the
            // string resources decide the markup around each number.
            String strMyPoints = getString(R.string.my_point_info_my_points, StringUtil.evl(myPoints, "0"));
            String strRemainVoteCount = getString(R.string.my_point_info_remain_vote_count, StringUtil.evl(remainVoteCount, "0"));
            mtxtMyPointValue.setText(StringUtil.changeStringFromHtml(strMyPoints));
            // The vote count text is set even while its layout is hidden, so showing it later
            // needs no new setValue call.
            mtxtRemainVoteCountValue.setText(StringUtil.changeStringFromHtml(strRemainVoteCount));
            // Kept in the arguments too, so a recreated view shows these values, not the first ones.
            if (getArguments() != null) {
                getArguments().putString(ARGS_MY_POINTS, myPoints);
                getArguments().putString(ARGS_REMAIN_VOTE_COUNT, remainVoteCount);
            }
        } else {
            // Reuses an existing Bundle so that flags already stored by showRemainVoteCount are
            // kept alongside the two values.
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putString(ARGS_MY_POINTS, myPoints);
            arguments.putString(ARGS_REMAIN_VOTE_COUNT, remainVoteCount);
            setArguments(arguments);
        }
	}

    /**
     * 잔여 투표 레이아웃 숨김 여부 설정
     *
     * @param isShow true인 경우 잔여 투표 레이아웃을 보여줌
     */
    public void showRemainVoteCount(boolean isShow) {
        showRemainVoteCount(isShow, false);
    }

    /**
     * @param isShow                    true인 경우 잔여 투표 레이아웃을 보여줌
     * @param isShowOriginMyPointLayout true인 경우 잔여 투표 레이아웃을 숨겨도 기본 포인트 색상을 사용
     */
    public void showRemainVoteCount(boolean isShow, boolean isShowOriginMyPointLayout) {
        if (mtxtMyPointValue != null) {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            // There are three outcomes. When shown, the standard colours are used and the vote
            // layout and divider are visible. When hidden with isShowOriginMyPointLayout, the
            // standard colours stay but the vote parts are gone. When hidden without it, the
            // "_one" colours are used. For example, newInstance("10", "3", false) takes the last
            // path.
            if (isShow) {
                mlayoutMyPoint.setBackgroundResource(R.color.my_point_bg);
                mtxtMyPointTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_title));
                mtxtMyPointValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_value));

                mlayoutRemainVoteCount.setVisibility(View.VISIBLE);
                mviewBar.setVisibility(View.VISIBLE);
            } else {
                if (isShowOriginMyPointLayout) {
                    mlayoutMyPoint.setBackgroundResource(R.color.my_point_bg);
                    mtxtMyPointTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_title));
                    mtxtMyPointValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_value));
                } else {
                    mlayoutMyPoint.setBackgroundResource(R.color.my_point_bg_one);
                    mtxtMyPointTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_title_one));
                    mtxtMyPointValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.my_point_value_one));
                }
                // GONE, unlike INVISIBLE, drops the vote layout and divider from layout
                // measurement.
                mlayoutRemainVoteCount.setVisibility(View.GONE);
                mviewBar.setVisibility(View.GONE);
            }
        } else {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            // Both flags are always stored as a pair, so onActivityCreated later applies exactly
            // this combination.
            arguments.putBoolean(ARGS_IS_SHOW_REMAIN_VOTE_COUNT, isShow);
            arguments.putBoolean(ARGS_IS_SHOW_ORIGIN_MY_POINT_LAYOUT, isShowOriginMyPointLayout);
            setArguments(arguments);
        }
    }
}
