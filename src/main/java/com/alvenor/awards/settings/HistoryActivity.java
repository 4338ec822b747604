/*
 * Shows history lists in swipeable tabs. onCreate places a PagerSlidingTabStripFragment in
 * layoutContainer, then builds one HistoryListFragment per entry of the history_tab string array,
 * passing each its index, and hands the fragments with their titles to the pager fragment.
 */
package com.alvenor.awards.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;

public class HistoryActivity extends BaseActivity {
	private static final String TAG = "HistoryActivity";
	
	private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip = null;			// 좌우 tabbar 넘기기를 위한 Fragment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history);
		
		// 상단 Top Bar 이름 설정
		setTopBar(getString(R.string.title_history), ICON_TYPE.BACK, ICON_TYPE.NONE);
		// ------------------------------------

		// 좌우 tab 넘기기 Fragment 생성
		mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
		
		// Fragment 내용 변경
	    FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
	    // replace removes whatever fragment is in the container and tags this one
	    // "myVotingHistoryViewPager".
	    ft.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "myVotingHistoryViewPager");
	    // commit schedules the transaction; addFragments below is called directly on the instance
	    // kept in the field, not looked up through the manager.
	    ft.commit();
	    // ------------------------------------

		// Tab 타이틀 및 내용 가져오기
		String[] asTabTitle = getResources().getStringArray(R.array.history_tab);
		HistoryListFragment[] frTabs = null;
		
		// With no titles, no tab fragments are created or added.
		if ( asTabTitle != null && asTabTitle.length > 0 ) {
			int iCnt = asTabTitle.length;
	
			frTabs = new HistoryListFragment[iCnt];
			for ( int i = 0;i < iCnt;i++ ) {
				// Each fragment gets its tab's index, so the order of history_tab decides which
				// index each title is paired with: the first title gets 0, the second 1.
				frTabs[i] = HistoryListFragment.newInstance(i);
			}
			
			mfragPagerSlidingTabStrip.addFragments(frTabs, asTabTitle);
		}
		// ------------------------------------
	}
	
}
