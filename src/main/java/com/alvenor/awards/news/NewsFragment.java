/*
 * Builds the news screen as a tab strip of web pages, one for each entry of the news_tab string
 * array. It puts a new PagerSlidingTabStripFragment in the container, creates a child fragment for
 * each tab and gives each child its section address. The URL selected in TabsActivity decides
 * which tab opens first: when it matches a section's pattern, that tab loads it instead of the
 * default address and becomes the current item.
 */
package com.alvenor.awards.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;

public class NewsFragment extends Fragment {

	@SuppressWarnings("unused")
	private static final String TAG = NewsFragment.class.getSimpleName();
	private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_news, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() == null || !isAdded()) {
			return;
		}

		// The selected URL may be null; then every tab gets its default address and no tab is
		// preselected.
		TabsActivity activity = TabsActivity.getInstance();
		String url = activity.getSelectedNewsTabUrl();

		mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
		FragmentTransaction tx = getFragmentManager().beginTransaction();
		tx.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "NewsViewPager");
		tx.commit();

		String [] tabArray = getResources().getStringArray(R.array.news_tab);

		// Stays -1 when no tab matched, so the pager keeps its own starting page; if several
		// patterns match, the last matching tab wins.
		int nInitialTabIndex = -1;
		if(tabArray != null && tabArray.length > 0) {
			int nSize = tabArray.length;
			NewsChildFragment children[] = new NewsChildFragment[nSize];
			for (int i = 0; i < nSize; i++) {
				children[i] = new NewsChildFragment();
				switch (i) {
				case 0:
					if(url != null && url.matches(".*http://awards.example/Notice.*")) {
						children[i].loadUrl(url);
						nInitialTabIndex = i;
					}else {
						children[i].loadUrl("http://awards.example/Notice");
					}
					break;
				case 1:
					if(url != null && url.matches(".*http://awards.example/Event.*")) {
						children[i].loadUrl(url);
						nInitialTabIndex = i;
					}
					else {
						children[i].loadUrl("http://awards.example/Event");
					}
					break;
				case 2:
					if(url != null && url.matches(".*http://awards.example/News.*")) {
						children[i].loadUrl(url);
						nInitialTabIndex = i;
					}
					else {
						children[i].loadUrl("http://awards.example/News");
					}
					break;
				case 3:
					if(url != null && url.matches(".*http://awards.example/Tvcast.*")) {
						children[i].loadUrl(url);
						nInitialTabIndex = i;
					}
					else {
						children[i].loadUrl("http://awards.example/Tvcast");
					}
					break;
				}

			}
			// Children and titles are passed in the same order, so child i appears under title
			// tabArray[i].
			mfragPagerSlidingTabStrip.addFragments(children, tabArray);
		}

		if(nInitialTabIndex != -1) {
			mfragPagerSlidingTabStrip.setCurrentItem(nInitialTabIndex);
		}
	}

}
