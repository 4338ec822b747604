package com.alvenor.awards.vote;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.BaseSwipeRefreshRecyclerFragment;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServers;

/** Reaches the vote tab's pages and rows as a user sees them. */
public final class VoteHost {
    private VoteHost() {
    }

    static PagerSlidingTabStripFragment pager(TabsActivity tabs) {
        return (PagerSlidingTabStripFragment) tabs.getSupportFragmentManager().findFragmentByTag("voteViewPager");
    }

    static VoteListFragment page(TabsActivity tabs, int award) {
        return (VoteListFragment) pager(tabs).getFragment(award);
    }

    static RecyclerView list(VoteListFragment page) {
        return ((BaseSwipeRefreshRecyclerFragment) page.getChildFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler)).getRecyclerView();
    }

    /** The candidate names in the rows shown, top first. */
    static List<String> names(VoteListFragment page) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(page);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /** Opens the vote tab and waits until the award's page shows these names. */
    static VoteListFragment openVoteTab(TabsActivity tabs, int award, String... names) {
        tabs.setCurrentTab(1);
        Host.waitUntil("vote pages", () -> pager(tabs) != null && pager(tabs).getFragmentCount() > award);
        pager(tabs).getViewPager().setCurrentItem(award);
        VoteListFragment page = page(tabs, award);
        waitForNames(page, names);
        return page;
    }

    static void waitForNames(VoteListFragment page, String... names) {
        Host.waitUntil("rows " + Arrays.toString(names), () -> page.getView() != null && names(page).equals(Arrays.asList(names)));
    }

    /** Starts the app, logs the seeded user in, taps a row of the first award's page and brings up the detail it starts. */
    static VoteDetailActivity openDetail(StubServers servers, int position) {
        TabsActivity tabs = Host.startToTabs();
        Host.loginAs(servers, "fan@awards.example");
        return openDetail(tabs, position);
    }

    /** Taps a row of the first award's page in the vote tab and brings up the detail it starts. */
    public static VoteDetailActivity openDetail(TabsActivity tabs, int position) {
        VoteListFragment page = openVoteTab(tabs, 0, "Kang Min", "Jun Park", "Leo Han", "Ari Choi");
        row(page, position).performClick();
        return Host.nextStarted(VoteDetailActivity.class);
    }

    /** Waits until the detail shows my points and the award's remaining votes. */
    public static void waitForMine(VoteDetailActivity detail, String points, String votes) {
        Host.waitUntil(points + ", " + votes, () -> points.equals(text(detail, R.id.txtMyPointValue)) && votes.equals(text(detail, R.id.txtRemainVoteCountValue)));
    }

    static String text(VoteDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog on screen. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.waitUntil("click", () -> true);
    }

    static View row(VoteListFragment page, int position) {
        return list(page).getChildAt(position);
    }

    /** Pulls the list down: calls the listener the swipe layout calls at the end of a pull. */
    static void pullToRefresh(VoteListFragment page) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(page).getParent();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
