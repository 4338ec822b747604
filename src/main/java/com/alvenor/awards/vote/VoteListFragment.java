/*
 * Shows one award tab's ranked candidate list, loaded by two chained requests. onActivityCreated
 * reads the tab arrays, season and award index from the arguments or saved state, attaches an
 * adapter to a shared list that starts empty, and calls refreshItems. Each refresh, whether the
 * first load, a swipe or a sort toggle, first fetches the config. The config response rewrites the
 * tab arrays in place, sets the season, and pushes season info and titles to the activity and
 * parent fragment before requesting candidates for the current sort type. The candidate response
 * clears and refills the shared list and posts the adapter notify.
 */
package com.alvenor.awards.vote;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.BaseSwipeRefreshRecyclerFragment;
import com.alvenor.awards.base.PagerSlidingTabStripFragment;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteListFragment extends Fragment {

    private final static String TAG = "VoteListFragment";

    /**
     * Keys of the arguments Bundle; onActivityCreated reads them through the same literal strings,
     * and onSaveInstanceState reuses the tab keys for saved state.
     */
    private final static String ARGS_TAB_NAME = "TabName";
    private final static String ARGS_TAB_TYPE = "TabType";
    private final static String ARGS_SEASON_TYPE = "seasonType";
    private final static String ARGS_AWARD_TYPE = "awardType";

    //region ##### View Variables #####
    private TextView mTxtLoadedDate = null;
    private TextView mTxtCurSortType = null;
    private TextView mTxtChangeSortType = null;
    private TextView mtxtEmpty = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private RecyclerView mRecyclerView = null;
    // endregion ##### View Variables #####

    //region ##### Class Variables #####
    private ArrayList<VoteColumn> malistVote = null;
    private VoteListAdapter mAdapter = null;
    /**
     * Index into marrTabTypes that chooses which award this tab requests; taken from the
     * arguments, 0 when absent.
     */
    private int miAwardType = 0;
    /**
     * Index into the sort-type string arrays, set only to 0 or 1 by this class; starts at 1 on
     * creation.
     */
    private int miSortType = 0;
    /**
     * Taken from the arguments at first, then replaced by the config's current season before each
     * candidate request.
     */
    private String msSeasonType = "";
    private String[] arrSeasonType = null;
    /**
     * The same array objects go to the adapter, so names and types the config writes into them
     * reach the detail screen without rebuilding the adapter.
     */
    private String[] marrTabNames = null;
    private String[] marrTabTypes = null;
    private String[] arrCurSortType = null;
    private String[] arrChangeSortType = null;
    // endregion

    public static VoteListFragment newInstance(final String[] tabNames, final String[] tabTypes, int awardType, String seasonType) {
        VoteListFragment fragment = new VoteListFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARGS_TAB_NAME, tabNames);
        args.putStringArray(ARGS_TAB_TYPE, tabTypes);
        args.putString(ARGS_SEASON_TYPE, seasonType);
        args.putInt(ARGS_AWARD_TYPE, awardType);
        fragment.setArguments(args);
        return fragment;
    }

    //region ##### Override Methods [Activity Life Cycle] #####
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the header and empty-state texts live here; the refresh layout and recycler come
        // from a child fragment in onActivityCreated.
        View oView = inflater.inflate(R.layout.fragment_vote_list, container, false);
        mTxtLoadedDate = oView.findViewById(R.id.txtLoadedDate);
        mTxtCurSortType = oView.findViewById(R.id.txtCurSortType);
        mTxtChangeSortType = oView.findViewById(R.id.txtChangeSortType);
        mtxtEmpty = oView.findViewById(R.id.txtEmpty);
        return oView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null || !isAdded()) { return; }

        mTxtChangeSortType.setOnClickListener(mClickListener);

        // The child fragment with id fragSwipeRefreshRecycler must be in this layout; its refresh
        // layout and RecyclerView are used directly.
        BaseSwipeRefreshRecyclerFragment fragment = ((BaseSwipeRefreshRecyclerFragment)getChildFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler));
        mSwipeRefreshLayout = fragment.getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mRecyclerView = fragment.getRecyclerView();
        mRecyclerView.addOnScrollListener(TabsActivity.getInstance().getRecyclerViewScrollListener());

        // A missing Bundle is replaced by an empty one, so the award index falls back to 0.
        Bundle args = getArguments();
        if(args == null) {
            args = new Bundle();
        }

        try {
            msSeasonType = getArguments().getString("seasonType", "");
            marrTabNames = getArguments().getStringArray("TabName");
            marrTabTypes = getArguments().getStringArray("TabType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved arrays replace those from the arguments; they hold the titles and types any
        // earlier config response wrote in.
        if( savedInstanceState != null ) {
            marrTabNames 	= savedInstanceState.getStringArray("TabName");
            marrTabTypes 	= savedInstanceState.getStringArray("TabType");
        }

        arrCurSortType = getResources().getStringArray(R.array.vote_cur_sort_type);
        arrChangeSortType = getResources().getStringArray(R.array.vote_change_sort_type);
        arrSeasonType = getResources().getStringArray(R.array.key_vote_season_type);

        miAwardType = args.getInt(ARGS_AWARD_TYPE, 0);
        miSortType = 1;

        // This list is handed to the adapter and later cleared and refilled in place by the
        // candidate response.
        malistVote = new ArrayList<VoteColumn>();
        mAdapter = new VoteListAdapter(getActivity(), malistVote, miAwardType, msSeasonType, marrTabNames, marrTabTypes);
        mRecyclerView.setAdapter(mAdapter);

        setSortTypeTexts();
        refreshItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Types are saved only together with names, under the same keys read back in
        // onActivityCreated.
        if(marrTabNames != null) {
            outState.putStringArray("TabName", marrTabNames);
            outState.putStringArray("TabType", marrTabTypes);
        }
        super.onSaveInstanceState(outState);
    }
    //endregion

    //region ##### Class Methods #####
    private void setSortTypeTexts() {
        // Both arrays are indexed by miSortType, so each needs at least two entries for the values
        // 0 and 1.
        mTxtCurSortType.setText(arrCurSortType[miSortType]);
        mTxtChangeSortType.setText(arrChangeSortType[miSortType]);
    }

    /**
     * Every refresh goes through the config request; candidates are requested only from its
     * success listener.
     */
    private void refreshItems() {
        connectConfig();
    }

    private void stopSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void connectConfig() {
        // The refresh indicator is hidden when the request is sent, not when the response arrives;
        // the error listeners hide it again.
        stopSwipeRefresh();
        HttpApi.config(getActivity(), mResponseConfigOkConnectListener, mRequestConfigErrorConnectListener);
    }

    /**
     * Also records the sort type, so rows built from the response carry it.
     */
    public void connectCandidateList(final int iSortType) {
        stopSwipeRefresh();
        miSortType = iSortType;

        String[] sSortType = getResources().getStringArray(R.array.key_vote_sort_type);

        // Sort key, season and this tab's award type are sent; with miAwardType 1 the second entry
        // of marrTabTypes is used, so the array must be longer than the award index.
        HttpApi.candidate(getActivity(), sSortType[iSortType], msSeasonType, marrTabTypes[miAwardType], mResponseCandidateListOkConnectListener, mRequestCandidateListErrorConnectListener);
    }
    // endregion ##### Class Methods #####

    //region ##### Event Listener #####
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            int viewId = v.getId();
            if(viewId == R.id.txtChangeSortType) {
                String sSortTypeText = mTxtChangeSortType.getText().toString();

                // The label shows arrChangeSortType[miSortType], so it toggles: showing entry 1
                // means sort 1 is active and 0 is chosen, while showing entry 0 chooses 1; text
                // matching neither leaves 0.
                miSortType = 0;

                if(sSortTypeText.equals(arrChangeSortType[1])) {
                    miSortType = 0;
                } else if(sSortTypeText.equals(arrChangeSortType[0])) {
                    miSortType = 1;
                }

                // Labels update at once, and the reload runs through config, which then requests
                // candidates with the new miSortType.
                setSortTypeTexts();
                refreshItems();
            }
        }

    };

    SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            refreshItems();
        }

    };
    // endregion ##### Event Listener #####

    //region ##### Http Response Listener #####
    DefaultHttpApi.ResponseSuccessListener mResponseConfigOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject oJsonData = response.getJSONObject("data");

                // Each award entry overwrites index i of the existing tab arrays, which keep their
                // length; an award list longer than them throws and ends in the catch below, with
                // no candidate request.
                JSONArray ajAward = oJsonData.getJSONArray("AwardType");
                if(ajAward != null && ajAward.length() > 0) {
                    int iLength = ajAward.length();
                    for(int i = 0 ; i < iLength ; i++) {
                        JSONObject joAward = ajAward.getJSONObject(i);
                        marrTabNames[i] = joAward.getString("Title");
                        marrTabTypes[i] = joAward.getString("Type");
                    }
                }

                // The season is read once here and reused for the adapter, the season info and the
                // candidate request.
                msSeasonType = oJsonData.getString("Current_Season");

                // Season and button settings are collected into one JSON string for TabsActivity;
                // a missing key throws from getString and skips the rest.
                JSONObject joSeason = new JSONObject();
                joSeason.put("ButtonURL",  oJsonData.getString("Button_URL"));
                joSeason.put("IsShowButton",  oJsonData.getString("IsShow_Button"));
                joSeason.put("CurrentSeason", msSeasonType);
                joSeason.put("ButtonTitle", oJsonData.getJSONObject("Button_Title").getString("Button_Title_Android"));
                joSeason.put("IsShowChargeButton", oJsonData.getString("IsChargeShow_Button"));

                // Adapter 데이터 수정
                mAdapter.setSeasonType(msSeasonType);

                ((TabsActivity)getActivity()).setSeasonInfo(joSeason.toString());
                ((PagerSlidingTabStripFragment)getParentFragment()).setTitles(marrTabNames);
                // Runs only after the season and titles are pushed out, so the candidate request
                // uses the season from this response.
                setSortTypeTexts();
                connectCandidateList(miSortType);

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    /**
     * A config failure shows the server message and stops the refresh; no candidate request
     * follows, so the list keeps its old rows.
     */
    private DefaultHttpApi.ResponseErrorListener mRequestConfigErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {

        @Override
        public void onErrorResponse(final JSONObject joError) {
            try {
                String sMessage = joError.optString("message");

                AlertDialogManager.showAlertDialog(getActivity(), sMessage);

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);

            } finally {
                stopSwipeRefresh();
            }
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseCandidateListOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A 204 code has an empty body ("data" is {}), so it gives an empty list without
                // reading "data" and "today".
                int iCode = response.getInt("code");

                JSONArray jsonArray = null;
                if(iCode == 204) {
                    jsonArray = new JSONArray();
                } else {
                    // The inner data field is a string holding a JSON array, parsed after the
                    // today value is shown in the loaded-date label.
                    JSONObject oJsonData = response.getJSONObject("data");
                    String sData = oJsonData.getString("data");
                    String sToday = oJsonData.getString("today");

                    mTxtLoadedDate.setText(getString(R.string.vote_loaded_date, sToday));
                    jsonArray = new JSONArray(sData);
                }

                JSONObject joCandidateInfo = null;
                int iCount = jsonArray.length();
                VoteColumn oVoteColumn = null;

                // Clearing the list shared with the adapter before filling means a failure part
                // way through leaves only the rows added so far.
                malistVote.clear();
                for(int i = 0 ; i < iCount ; i++) {
                    joCandidateInfo = (JSONObject)jsonArray.get(i);

                    // optInt and optString give 0 or an empty string for missing fields, while
                    // CandidateInfo below is required and throws when absent.
                    int iCandidateID = joCandidateInfo.optInt("CandidateID");
                    String sAwardType = joCandidateInfo.optString("AwardType");
                    String sVotePercent = joCandidateInfo.optString("VotePercent");
                    String sImgUrl = joCandidateInfo.optString("ImagePath");
                    int iSort = joCandidateInfo.optInt("Sort");
                    String sAge = joCandidateInfo.optString("Age");
                    String sBodyInfo = joCandidateInfo.optString("Body");

                    // CandidateInfo is itself a JSON string, parsed into its own object for the
                    // name and title.
                    JSONObject oJsonCandidateInfo = new JSONObject(joCandidateInfo.getString("CandidateInfo"));
                    String sName = oJsonCandidateInfo.optString("Name");
                    String sTitle = oJsonCandidateInfo.optString("Title");

                    // Rank is the position in the server array plus one, so the first entry shows
                    // rank 1; sort type and season come from this fragment, not from the row.
                    oVoteColumn = new VoteColumn(iCandidateID, miSortType, msSeasonType, sAwardType, i + 1, iSort, sTitle, sName, sAge, sBodyInfo, sVotePercent, sImgUrl);
                    malistVote.add(oVoteColumn);
                }

                if(iCount == 0) {
                    mtxtEmpty.setVisibility(View.VISIBLE);
                } else {
                    mtxtEmpty.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                // Because this is in the finally block, the notify runs after success or failure;
                // it is posted to a Handler on the thread calling onResponse, so the adapter
                // redraws whatever the list holds.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        stopSwipeRefresh();
                    }
                });
            }
        }
    };

    /**
     * A candidate failure shows the server message and stops the refresh, leaving the list and
     * adapter unchanged.
     */
    private DefaultHttpApi.ResponseErrorListener mRequestCandidateListErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {

        @Override
        public void onErrorResponse(final JSONObject joError) {
            try {
                String sMessage = joError.optString("message");

                AlertDialogManager.showAlertDialog(getActivity(), sMessage);

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);

            } finally {
                stopSwipeRefresh();
            }
        }
    };
    // endregion ##### Http Response Listener #####

}
