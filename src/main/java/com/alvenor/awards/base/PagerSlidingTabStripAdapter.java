package com.alvenor.awards.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PagerSlidingTabStripFragment 의 ViewPager adapter. 페이지 Fragment 와 탭 타이틀을 같은 순서로 가진다.
 */
public class PagerSlidingTabStripAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mlistFragment = new ArrayList<>();
	private final List<String> mlistTitle = new ArrayList<>();

	public PagerSlidingTabStripAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * 페이지 한 개와 그 탭 타이틀 추가.
	 */
	public void addFragment(Fragment fragment, String title) {
		mlistFragment.add(fragment);
		mlistTitle.add(title != null ? title : "");
		notifyDataSetChanged();
	}

	/**
	 * 탭 타이틀 교체 (페이지는 그대로). 호출한 쪽에서 탭 스트립을 갱신한다.
	 */
	public void setFragmentTitles(String[] aryTitle) {
		if (aryTitle == null) {
			return;
		}
		mlistTitle.clear();
		mlistTitle.addAll(Arrays.asList(aryTitle));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mlistFragment.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mlistFragment.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position < 0 || position >= mlistTitle.size() || mlistTitle.get(position) == null) {
			return "";
		}
		return mlistTitle.get(position);
	}
}
