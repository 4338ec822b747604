/*
 * Shows one tab of a point history list: newInstance stores a tab position, and that position
 * picks both the history filter sent to the server and the adapter's mode. Once the activity
 * exists, the fragment takes the swipe-refresh layout and recycler view from a child fragment and
 * loads the list; a swipe reloads it the same way. Each history response replaces the shared list
 * in place, redraws the adapter, stops the spinner and then requests the user's profile, whose
 * point total goes to the child point-info fragment. The profile request is therefore chained
 * after each history response.
 */
package com.alvenor.awards.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseSwipeRefreshRecyclerFragment;
import com.alvenor.awards.charge.MyPointInfoFragment;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListFragment extends Fragment {

    private static final String TAG = "HistoryListFragment";
    private static final String ARGS_POSITION = "position";
    /**
     * Tab index read from the arguments; it indexes R.array.key_history_type, so it must stay
     * below that array's length.
     */
    private int miPos = 0;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyPointInfoFragment mfragMyPointInfo;
    private TextView mtxtEmpty;
    /**
     * Backing list handed to the adapter once; responses clear and refill it in place so the
     * adapter keeps seeing the same list.
     */
    private ArrayList<HistoryColumn> malistHistory;
    private HistoryListAdapter mAdapter;

    /**
     * Keeping the position in the arguments bundle lets the framework restore it when it recreates
     * the fragment, which a constructor parameter would not.
     */
    public static HistoryListFragment newInstance(int position) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_history_list, container, false);
        mtxtEmpty = mainView.findViewById(R.id.txtEmpty);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup stops when there is no activity or the fragment is not attached, since the lookups
        // and getActivity() calls below need one.
        if(getActivity() == null || !isAdded()) {
            return;
        }

        // Both child fragments are looked up by id in the child fragment manager, so the inflated
        // layout must declare fragMyPointInfo and fragSwipeRefreshRecycler.
        mfragMyPointInfo = (MyPointInfoFragment) getChildFragmentManager().findFragmentById(R.id.fragMyPointInfo);

        BaseSwipeRefreshRecyclerFragment baseSwipeRefreshRecyclerFragment = (BaseSwipeRefreshRecyclerFragment) getChildFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler);

        mSwipeRefreshLayout = baseSwipeRefreshRecyclerFragment.getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        mRecyclerView = baseSwipeRefreshRecyclerFragment.getRecyclerView();

        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        // With no arguments the empty bundle yields 0, the first tab.
        miPos = bundle.getInt(ARGS_POSITION);

        // List and adapter must exist before connectHistoryList runs, because its response
        // listener clears this list and notifies this adapter.
        malistHistory = new ArrayList<HistoryColumn>();
        mAdapter = new HistoryListAdapter(getActivity(), malistHistory, miPos);
        mRecyclerView.setAdapter(mAdapter);

        connectHistoryList();
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            connectHistoryList();
        }
    };

    private void connectHistoryList() {
        // The position selects the filter value; position 1, for example, sends the second entry
        // of key_history_type.
        String[] filter = getResources().getStringArray(R.array.key_history_type);

        HttpApi.history(getActivity(), filter[miPos], mResponseHistoryListOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseHistoryListOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject resultJSON) {
            try {
                JSONArray jsonArray = null;
                int iCode = resultJSON.getInt("code");
                // A code of 204 is treated as an empty result instead of reading "data", so the
                // list is emptied and the empty text is shown.
                if(iCode == 204) {
                    jsonArray = new JSONArray();
                } else {
                    jsonArray = resultJSON.getJSONArray("data");
                }
                int iSize = jsonArray.length();

                // 서버에서 List를 제공한다면 기존 List 비우고 새로 Add 한다.
                // 비우지 않으면 SwipeRefresh시 중복으로 쌓임.
                malistHistory.clear();

                for (int i = 0; i < iSize; ++i) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);
                    String strCreateDate  = obj.getString("CreateDate");
                    String strProductName = obj.getString("ProductName");
                    String strPoint       = obj.getString("Point");

                    // CandidateInfo is read as a string and parsed as JSON a second time before
                    // its Name is taken.
                    JSONObject objCandidateInfo = new JSONObject(obj.getString("CandidateInfo"));
                    String strCandidateName = objCandidateInfo.getString("Name");

                    // The literal text "null" in any letter case, such as "NULL", counts as a
                    // missing value.
                    if(null == strProductName || "null".equals(strProductName.toLowerCase())) {
                        strProductName = "";
                    }
                    if(null == strCandidateName || "null".equals(strCandidateName.toLowerCase())) {
                        strCandidateName = "";
                    }

                    // A row is labelled with the product name when there is one, otherwise with
                    // the candidate name; ProductName "null" with candidate Name "A" gives a row
                    // labelled "A".
                    if(!"".equals(strProductName)) {
                        malistHistory.add(new HistoryColumn(strProductName, strCreateDate, strPoint));
                    } else {
                        malistHistory.add(new HistoryColumn(strCandidateName, strCreateDate, strPoint));
                    }
                }

                // iSize matches the rows added, since each entry either adds exactly one row or
                // throws out of the loop.
                if(iSize == 0) {
                    mtxtEmpty.setVisibility(View.VISIBLE);
                } else {
                    mtxtEmpty.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                // These steps sit in finally so they run after an error too: the adapter shows
                // whatever was added, the spinner stops, and the point total is still fetched.
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
                connectMe();
            }
        }
    };

    private void connectMe() {
        HttpApi.me(getActivity(), mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject resultJSON) {
            try {
                JSONObject jsonData = resultJSON.getJSONObject("data");

                // Only Point from the profile data is used; it replaces the value shown in the
                // point-info fragment.
                String strPoint = jsonData.getString("Point");
                mfragMyPointInfo.setValue(strPoint, "0");
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };
}
