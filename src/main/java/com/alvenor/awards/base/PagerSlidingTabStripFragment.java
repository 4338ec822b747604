/*
 * Hosts a tab strip bound to a ViewPager whose pages are child fragments, and holds on to
 * fragments and titles added before the views exist. addFragments appends to pending lists. Once
 * onActivityCreated has built the adapter, the pending entries are pushed into it through
 * addFragmentsAndSetup and the lists are cleared, so pages added before or after setup both reach
 * the pager. onActivityCreated also restores the saved text size, styles the strip and re-selects
 * the remembered position. setTitles uses the adapter and strip without null checks, so it must
 * only be called after onActivityCreated.
 */
package com.alvenor.awards.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.alvenor.awards.R;
import com.alvenor.awards.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagerSlidingTabStripFragment extends Fragment {
	
	private static final String TAG = "PagerSlidingTabStripFragment";
	
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mViewPager;
	private PagerSlidingTabStripAdapter mViewPagerAdapter;
	/**
	 * The last requested page. setCurrentItem stores it so that onActivityCreated can apply a
	 * position requested before the pager existed.
	 */
	private int miViewPagerCurrentPosition = 0;
	/**
	 * Tab text size in dp, converted to pixels whenever it is applied and kept across
	 * configuration changes under STATE_TEXT_SIZE.
	 */
	private int miTextSize = text_size_default;
	
	/**
	 * Pages waiting to go into the adapter. This list stays index-aligned with malistTitle and is
	 * emptied after every transfer.
	 */
	private ArrayList<Fragment> malistFragment;
	private ArrayList<String> malistTitle;
	
	private static final int text_size_default = 12;
	private static final String STATE_TEXT_SIZE = "textSize";
	
	/**
	 * Factory method
	 * @return PagerSlidingTabStripFragment
	 */
	public static PagerSlidingTabStripFragment newInstance() {
		return new PagerSlidingTabStripFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pager_sliding_tab_strip, container, false);
		
		mPagerSlidingTabStrip = view.findViewById(R.id.tabSlidingStrip);
		mViewPager = view.findViewById(R.id.viewPager);
		mViewPager.setId(R.id.all_viewpager);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getActivity() == null || !isAdded()) {
			return;
		}
		
		// Config changed(화면 회전)에서 분기용. Otherwise the size set before the view (default 12) stays.
		if (savedInstanceState != null) {
			miTextSize = savedInstanceState.getInt(STATE_TEXT_SIZE, text_size_default);
		}
		
		// PagerSlidingTabStripAdapter 생성
		mViewPagerAdapter = new PagerSlidingTabStripAdapter(getChildFragmentManager());
		// The adapter uses the child fragment manager, so the pages are owned by this fragment
		// rather than by the activity.
		mViewPager.setAdapter(mViewPagerAdapter);
		
		// 대기중인 Fragments add
		if (malistFragment != null && malistTitle != null) {
			// Pages added before the view existed go in now, in the order they were added.
			addFragmentsAndSetup(malistFragment.toArray(new Fragment[0]), malistTitle.toArray(new String[0]));
			
			// 추가한 리스트는 초기화함.
			malistFragment.clear();
			malistTitle.clear();
		}
		
		// 기본 설정
		initPagerSlidingTabStrip();
		// Re-applies any position requested earlier, now that the adapter and strip are wired.
		setCurrentItem(miViewPagerCurrentPosition);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt(STATE_TEXT_SIZE, miTextSize);
	}
	
	/**
	 * 기본 초기화 처리.
	 */
	private void initPagerSlidingTabStrip() {
		// 스크린 전체 width동안 tab을 보여주느냐 아니냐
		mPagerSlidingTabStrip.setShouldExpand(true);
		
		// PagerSlidingTabStrip 과 ViewPager 연결
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, 12 dp on a screen of density 2.0 gives 24.0, cast to 24 px; the 3 dp
		// indicator below becomes 6 px there.
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, miTextSize, dm);  // default 12
		int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		int textColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_text);
		int textUnselectedColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_unselected_text);
		int backgroundColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_background);
		int tabColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_tab_bg);
		int tabUnselectedColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_tab_unselected_bg);
		int indicatorColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_indicator);
		int underlineColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_underline);
		int dividerColor = ContextCompat.getColor(getActivity(), R.color.color_sliding_strip_divider);
		
		// TextSize
		mPagerSlidingTabStrip.setTextSize(textSize);
		
		// Indicator
		mPagerSlidingTabStrip.setIndicatorHeight(indicatorHeight);
		mPagerSlidingTabStrip.setIndicatorColor(indicatorColor);
		
		mPagerSlidingTabStrip.setTextColor(textColor);
		mPagerSlidingTabStrip.setUnselectedTextColor(textUnselectedColor);
		mPagerSlidingTabStrip.setBackgroundColor(backgroundColor);
		
		// UnderLine custom
		mPagerSlidingTabStrip.setUnderlineColor(underlineColor);
		
		// divider custom
		mPagerSlidingTabStrip.setDividerColor(dividerColor);
		mPagerSlidingTabStrip.setTabBackgroundColor(tabColor);
		
		mPagerSlidingTabStrip.setTabUnselectedBackgroundColor(tabUnselectedColor);
	}
	
	/**
	 * Fragments 와 titles 를 모두 추가
	 * @param aryFragment
	 * @param aryTitle
	 */
	private void addFragmentsAndSetup(Fragment[] aryFragment, String[] aryTitle) {
		// Calls with no pager, an empty fragment array, or titles whose count differs from the
		// fragments are ignored, which keeps each title paired with its page.
		if (mViewPagerAdapter == null || mViewPager == null || aryFragment == null || aryFragment.length <= 0 ||
				aryTitle == null || aryTitle.length != aryFragment.length) {
			return;
		}
		
		int count = aryFragment.length;
		for (int i=0; i<count; i++) {
			mViewPagerAdapter.addFragment(aryFragment[i], StringUtil.evl(aryTitle[i], ""));
		}
		
		// 원본 reference 가 다른 경우에는 setAdapter 다시 해야 됨.
		mViewPager.setAdapter(mViewPagerAdapter);
	}
	
	/**
	 * 탭 타이틀 설정
	 * @param aryTitle
	 */
	public void setTitles(String[] aryTitle) {
		// Throws a NullPointerException if called before onActivityCreated has created the adapter
		// and bound the strip.
		mViewPagerAdapter.setFragmentTitles(aryTitle);
		mPagerSlidingTabStrip.notifyDataSetChanged();
	}
	
	/**
	 * 텍스트 사이즈 지정
	 * @param textSize in dp, as at setup
	 */
	public void setTextSize(int textSize) {
		miTextSize = textSize;
		if (mPagerSlidingTabStrip != null) {
			// Before the view exists only the field changes; initPagerSlidingTabStrip converts and
			// applies it later.
			mPagerSlidingTabStrip.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics()));
		}
	}
	
	/**
	 * PagerSlidingTabStrip getter
	 * @return
	 */
	public PagerSlidingTabStrip getPagerSlidingTabStrip() {
		return mPagerSlidingTabStrip;
	}
	
	/**
	 * ViewPager getter
	 * @return
	 */
	public ViewPager getViewPager() {
		return mViewPager;
	}
	
	/**
	 * PagerSlidingTabStripAdapter getter
	 * @return
	 */
	public PagerSlidingTabStripAdapter getPagerSlidingTabStripAdapter() {
		return mViewPagerAdapter;
	}
	
	/**
	 * Current Selected Item setter
	 * @param position
	 */
	public void setCurrentItem(final int position) {
		miViewPagerCurrentPosition = position;
		
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one. Posting delays the selection until the current message finishes, for example
		// after setAdapter. A negative position is stored but never applied.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mViewPager != null && position >= 0) {
					mViewPager.setCurrentItem(position);
				}
			}
		});
	}
	
	/**
	 * Fragment count getter
	 * @return
     */
	public int getFragmentCount() {
		return mViewPagerAdapter != null ? mViewPagerAdapter.getCount() : 0;
	}
	
	/**
	 * Position Fragment getter
	 * @param position
	 * @return
     */
	public Fragment getFragment(int position) {
		// Returns null before the adapter exists or for an out-of-range position; with 3 pages,
		// positions -1 and 3 both give null.
		return mViewPagerAdapter != null && position >= 0 && getFragmentCount() > position ?
				mViewPagerAdapter.getItem(position) : null;
	}
	
	/**
	 * Fragment 와 title 한 개 추가.
	 * @param fragment
	 * @param title
	 */
	public void addFragment(Fragment fragment, String title) {
		addFragments(new Fragment[] {fragment}, new String[] {title});
	}
	
	/**
	 * Fragments 들 추가.
	 * @param listFragment
	 * @param listTitle
	 */
	public void addFragments(List<Fragment> listFragment, List<String> listTitle) {
		// Null lists become null arrays, which the array overload then rejects.
		addFragments(listFragment != null ? listFragment.toArray(new Fragment[0]) : null,
				listTitle != null ? listTitle.toArray(new String[0]) : null);
	}
	
	/**
	 * Fragments 들 추가.
	 * @param aryFragment
	 * @param aryTitle
	 */
	public void addFragments(Fragment[] aryFragment, String[] aryTitle) {
		// A mismatched call is dropped as a whole; for example, two fragments with one title adds
		// nothing.
		if (aryFragment == null || aryFragment.length == 0 || aryTitle == null || aryTitle.length != aryFragment.length) {
			return;
		}
		
		// 처음인 경우. 인스턴스 생성.
		if (malistFragment == null) {
			malistFragment = new ArrayList<>();
		}
		if (malistTitle == null) {
			malistTitle = new ArrayList<>();
		}
		
		// 받은 값들을 추가.
		malistFragment.addAll(Arrays.asList(aryFragment));
		malistTitle.addAll(Arrays.asList(aryTitle));
		
		// Until the pager and adapter exist, the entries only wait in the lists for
		// onActivityCreated.
		if (mViewPagerAdapter == null || mViewPager == null) {
			return;
		}
		
		// Sends everything still pending, not only this call's entries, so nothing queued earlier
		// is lost.
		addFragmentsAndSetup(malistFragment.toArray(new Fragment[0]), malistTitle.toArray(new String[0]));
		
		// 추가한 리스트는 초기화함.
		malistFragment.clear();
		malistTitle.clear();
	}
	
}
