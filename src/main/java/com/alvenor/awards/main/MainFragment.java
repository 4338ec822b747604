/*
 * Hosts the main tab as a scrolling page of four child fragments, built from the string arguments
 * HeadLine, CandidateTabType, WinnerInfo and SNSLink. WinnerInfo feeds both the winner and the VOD
 * sections. The winner child is kept in a field so that its start and stop follow this fragment's
 * resume and pause. onActivityCreated must run first so that the field is set before onResume uses
 * it.
 */
package com.alvenor.awards.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;

public class MainFragment extends Fragment {
    /**
     * Kept only to hand to the transaction below; it is not looked up again when the children come
     * back after recreation.
     */
    private MainImageFragment mfragMainImage;
    private WinnerFragment mfragWinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns before getView is touched when the fragment has no host or is not added.
        if (getActivity() == null || !isAdded()) return;


        NestedScrollView scrcontainer = getView().findViewById(R.id.scrContainer);
        // Scroll changes of this page go to the listener that the tab activity hands out.
        scrcontainer.setOnScrollChangeListener(TabsActivity.getInstance().getNestedScrollViewScrollListener());


        Bundle bundle = getArguments();
        // Without arguments no child is added, so mfragWinner stays null and the resume and pause
        // hooks skip it. The children are added once: they come back with this fragment's view
        // when the tab is shown again or the activity is recreated, and the winner is found again.
        mfragWinner = (WinnerFragment) getChildFragmentManager().findFragmentByTag("winner");
        if (bundle != null && mfragWinner == null) {
            // Passing true shows the notice bar inside the image section.
            mfragMainImage = MainImageFragment.newInstance(bundle.getString("HeadLine"), true);
            mfragWinner = WinnerFragment.newInstance(bundle.getStringArray("CandidateTabType"), bundle.getString("WinnerInfo"));

            FragmentTransaction transaction;
            transaction = getChildFragmentManager()
                    .beginTransaction();
            transaction.add(R.id.layoutContainer1, mfragMainImage, "nameImage");
            transaction.add(R.id.layoutContainer2, mfragWinner, "winner");
            // The VOD section gets the same WinnerInfo string as the winner section.
            transaction.add(R.id.layoutContainer3, VODFragment.newInstance(bundle.getString("WinnerInfo")), "vod");
            transaction.add(R.id.layoutContainer4, SNSFragment.newInstance(bundle.getString("SNSLink")), "sns");
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onActivityCreated, so a winner child that was added or found there
        // is started each time this fragment resumes.
        if (mfragWinner != null) mfragWinner.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mfragWinner != null) mfragWinner.stop();
    }
}
