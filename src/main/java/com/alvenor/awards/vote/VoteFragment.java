/*
 * Builds the vote screen's tab pager. It reads the current season from a SeasonInfo JSON argument
 * and the parallel tab name and type arrays, then installs a PagerSlidingTabStripFragment in the
 * container. The pager receives one VoteListFragment per tab name. Finally it selects the tab
 * whose type matches the award type currently chosen in TabsActivity.
 */
package com.alvenor.awards.vote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class VoteFragment extends Fragment {
    private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip = null;

    private String msVoteType;
	private String[] marrTabNames;
    private String[] marrTabTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vote, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Returns early when the fragment is no longer attached to its activity.
        if (getActivity() == null || !isAdded()) {
			return;
		}
        
        try {
	        // Missing arguments or malformed JSON are caught; msVoteType then stays null and is
	        // still passed to each list fragment.
	        JSONObject jo = new JSONObject(getArguments().getString("SeasonInfo", ""));
	        msVoteType = jo.getString("CurrentSeason");
        } catch (Exception e) {
            e.printStackTrace();
		}

        try {
			marrTabNames = getArguments().getStringArray("CandidateTabName");
			marrTabTypes = getArguments().getStringArray("CandidateTabType");
		} catch (Exception e) {
			e.printStackTrace();
		}

        mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "voteViewPager");
        ft.commit();

        // With no tab names, no pages are added and the pager stays empty.
        if (marrTabNames != null && marrTabNames.length > 0) {
            VoteListFragment[] arrFragments = new VoteListFragment[marrTabNames.length];
            for (int i=0; i<arrFragments.length; i++) {
                // Each page gets both full arrays plus its own index i, so it can find its own
                // name and type.
                arrFragments[i] = VoteListFragment.newInstance(marrTabNames, marrTabTypes, i, msVoteType);
            }
            
            mfragPagerSlidingTabStrip.addFragments(arrFragments, marrTabNames);
        }

		String sAwardType = TabsActivity.getInstance().getSelectedAwardType();
		
		// Only an exact match selects a tab; with no selection or no match, the pager keeps its
		// initial position.
		if (sAwardType != null && !("".equals(sAwardType)) && marrTabTypes != null) {
			for (int i=0, count = marrTabTypes.length; i<count; i++) {
				if (marrTabTypes[i].equals(sAwardType)) {
					mfragPagerSlidingTabStrip.setCurrentItem(i);
					
					break;
				}
			}
		}
	}
}
