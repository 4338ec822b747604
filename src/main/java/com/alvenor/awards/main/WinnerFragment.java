/*
 * Shows the first-ranked candidate for each candidate tab type, cycling through them in one
 * container with enter and exit animations every three seconds. The tab types and the winner JSON
 * arrive as fragment arguments. Either onActivityCreated or the response to a refresh request
 * passes the parsed object to reset, which builds one item view and one animation pair for each
 * tab type that has entries. replaceWinnerItem steps a shared index over those views and is driven
 * by a Handler through continueSlideAnimation. The misStarted and misShowOnce flags, set by start,
 * stop and show, decide what reset does after a rebuild.
 */
package com.alvenor.awards.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.ColorUtil;
import com.alvenor.awards.utils.ImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnerFragment extends Fragment {

    private static final String TAG = "WinnerFragment";

    private static final String ARGS_JSON_DATA = "jsonData";
    private static final String ARGS_JSON_CANDIDATE_TAB_TYPE = "jsonCandidateTabType";

    private String msData = null;					// 데이터
    private TextView mtxtTopRankTitle;          // 차트 평균 순위의 타이틀
    private TextView mtxtRank;					// TOP 순위 (column)
    private ImageView mbtnRefresh;

    private ViewGroup mviewContainer;			// 컨테이너 View
    /**
     * Indexed like the tab type array, and the two animation arrays share these indexes; a slot is
     * null when its tab has no winner.
     */
    private View[] marrView;					// 1위 후보에 대한 View 항목
    private Animation[] marrAniStart;			// 애니메이션 Start
    private Animation[] marrAniFinish;			// 애니메이션 Finish
    /**
     * The view shown last and its index, kept so its exit animation can play before the next view
     * enters.
     */
    private View mpreView;						// 이전 View
    /**
     * Index of the view that replaceWinnerItem shows next; stop sets it back to 0.
     */
    private int miCount = 0;
    private int miPreCount;

    private Handler mhandlerSliding;
    private boolean misStarted = false;         // 시작하여 사용가능 한 지 여부
    private boolean misShowOnce = false;         // 시작하여 사용을 한번이라도 띄운지 여부

    /**
     * The refresh button sends a new request, and its response is passed to reset.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btnRefresh :
                    connectWinner();
                    break;
            }
        }
    };

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 1번 탭으로 이동한다.
            TabsActivity.getInstance().setCurrentTab(1);
        }
    };

    /**
     * reset reads the tab types from these arguments again on every call, so they must stay in the
     * arguments and not only in a field.
     */
    public static WinnerFragment newInstance(String[] astrCandidateTabType, String jsonData) {
        WinnerFragment fragment = new WinnerFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE, astrCandidateTabType);
        args.putString(ARGS_JSON_DATA, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_winner, container, false);
        mtxtTopRankTitle = view.findViewById(R.id.txtTopRankTitle);
        mtxtRank = view.findViewById(R.id.txtRank);
        mbtnRefresh = view.findViewById(R.id.btnRefresh);
        mviewContainer = view.findViewById(R.id.layoutContainer);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() == null || !isAdded())
            return;

        ColorUtil.setBackgroundColorByResource(getActivity(), mtxtRank, R.color.color_vote_order_bg_top);
        mbtnRefresh.setOnClickListener(mOnClickListener);
        // The handler must exist before reset runs, because start uses it through
        // continueSlideAnimation without a null check.
        mhandlerSliding = new Handler();

        try {
            JSONObject objData = null;
            if(getArguments() != null) {
                // Arguments are parsed first and saved state is parsed second, so after
                // re-creation the saved copy takes precedence.
                msData = getArguments().getString(ARGS_JSON_DATA, "");
                objData = new JSONObject(msData);
            }

            if(savedInstanceState != null) {
                msData = savedInstanceState.getString(ARGS_JSON_DATA, "");
                objData = new JSONObject(msData);
            }

            // When neither arguments nor saved state exist, objData stays null and reset
            // substitutes an empty object.
            reset(objData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a re-created fragment rebuild from the same JSON without a new request.
        outState.putString(ARGS_JSON_DATA, msData);
    }

    /**
     * Each run shows the next winner and schedules the following run, giving a three-second loop.
     * Runnables posted to a Handler carry the message code 0, so hasMessages(0) sees a pending run
     * and keeps a second loop from starting, and stop cancels it with removeMessages(0).
     */
    private void continueSlideAnimation() {
        if(!mhandlerSliding.hasMessages(0)) {
            mhandlerSliding.postDelayed(new Runnable() {
                @Override
                public void run() {
                    replaceWinnerItem();
                    continueSlideAnimation();
                }
            }, 3000);
        }
    }

    /**
     * Stops cycling and empties the container before rebuilding. With an empty object,
     * getJSONObject("winner") throws and the exception is caught, so the container stays empty and
     * cycling stays stopped; the 204 response takes this path.
     */
    private void reset(JSONObject objData) {
        try {
            if(objData == null) {
                objData = new JSONObject();
            }
            stop();
            mviewContainer.removeAllViews();

            JSONObject objWinner = objData.getJSONObject("winner");
            String[] astrTabType = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE);
            int iLength = astrTabType.length;
            // Arrays are replaced only when the tab count changes; otherwise every slot is
            // overwritten or set to null below.
            if(marrView == null || marrView.length != iLength) {
                marrView = new View[iLength];
            }
            if(marrAniStart == null || marrAniStart.length != iLength) {
                marrAniStart = new Animation[iLength];
            }
            if(marrAniFinish == null || marrAniFinish.length != iLength) {
                marrAniFinish = new Animation[iLength];
            }


            String sTopRankTitle = "";
            for(int i=0; i<iLength; i++) {
                JSONArray aJsonArray = objWinner.optJSONArray(astrTabType[i]);

                // Tabs with no entries clear their slot and add no view.
                if(aJsonArray == null || aJsonArray.length()==0) {
                    marrView[i] = null;
                    continue;
                }

                // Only the first entry of each tab's array is shown. A missing CandidateInfo or
                // UI_String throws here and skips the rest of reset, including start and show.
                JSONObject aJsonData = aJsonArray.getJSONObject(0);
                JSONObject objCandidateInfo = aJsonData.getJSONObject("CandidateInfo");
                JSONObject objUIString = aJsonData.getJSONObject("UI_String");

                String sAwardType = aJsonData.optString("AwardType", "");
                String sCandidateID = aJsonData.optString("CandidateID", "");
                int iOrder = aJsonData.optInt("Sort");

                String sName = objCandidateInfo.optString("Name", "");
                String sSongTitle = objCandidateInfo.optString("Title", "");
                String sTopTitle = objUIString.optString("String_1", "");
                // Overwritten for each tab, so the header shows the String_1 value of the last tab
                // that has entries.
                sTopRankTitle = sTopTitle; // 차트 평균 순위 column 에 표시될 Title
                String sTopSubTitle = objUIString.optString("String_2", "");

                marrView[i] = View.inflate(getActivity(), R.layout.view_winner_item, null);

                ImageView ivImage = marrView[i].findViewById(R.id.imgThumbnail);
                TextView tvDisplayName = marrView[i].findViewById(R.id.txtDisplayName);
                TextView tvDisplayTitle = marrView[i].findViewById(R.id.txtDisplayTitle);
                TextView tvDisplaySubTitle = marrView[i].findViewById(R.id.txtDisplaySubTitle);
                TextView tvDisplayType = marrView[i].findViewById(R.id.txtDisplayType);

                marrView[i].setOnClickListener(mOnItemClickListener);
                ImageUtil.setCandidateImage(getActivity(),
                        aJsonData.optString("ImagePath"),
                        aJsonData.getInt("CandidateID"),
                        ivImage);
                tvDisplayName.setText(sName);
                tvDisplayTitle.setText(sSongTitle);
                tvDisplayType.setText(sTopSubTitle);

                // Each slot gets its own enter and exit animation, looked up by the same index as
                // its view.
                marrAniStart[i] = AnimationUtils.loadAnimation(getActivity(), R.anim.up_to_down);
                marrAniFinish[i] = AnimationUtils.loadAnimation(getActivity(), R.anim.down_to_up);
            }
            mtxtTopRankTitle.setText(sTopRankTitle);

            // stop above cleared misStarted, so every reset that gets this far restarts the cycle
            // from index 0.
            if (misStarted == false) {
                start();    // 시작
            }

            // Once show has been called from outside, a rebuilt list is shown again; show adds the
            // first view only if the container is still empty.
            if(misShowOnce == true) {
                show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    DefaultHttpApi.ResponseSuccessListener mResponseWinnerOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject objData = null;
                int iCode = response.getInt("code");

                // Code 204 is treated as no winners: an empty object is passed on, and reset then
                // leaves the container cleared.
                if(iCode == 204) {
                    objData = new JSONObject();
                } else {
                    objData = response.getJSONObject("data");
                }
                reset(objData);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    /**
     * 1위 후보 리스트롤 갱신한다.
     */
    private void replaceWinnerItem(){
        try {
            // 변경 전에 애니메이션
            if(mpreView != null) {
                // The previous view stays in the container; only its exit animation runs.
                mpreView.startAnimation(marrAniFinish[miPreCount]);
            }

            if(marrView != null) {
                if(marrView[miCount] != null) {

                    // Each view is added only once and later rounds just replay its enter
                    // animation, because adding a view that already has a parent throws.
                    if (marrView[miCount].getParent() != mviewContainer) {
                        mviewContainer.addView(marrView[miCount]);
                    }
                    marrView[miCount].startAnimation(marrAniStart[miCount]);
                    mpreView = marrView[miCount];
                    miPreCount = miCount;

                    Log.d(TAG, "running winner, count : "+Integer.toString(miCount));
                }

                // count 증가
                if(miCount != marrView.length-1 &&
                        marrView[miCount+1] != null) {
                    miCount += 1;
                } else {
                    miCount = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 컨테이너가 비어 있으면 첫 번째 1위 후보를 표시한다.
     */
    public void show() {
        try{
            // Set before the checks, so a later reset calls show again even when nothing could be
            // shown now.
            misShowOnce = true;
            if(marrView == null || marrView.length == 0)
                return;

            View view = marrView[0];
            if(view == null)
                return;

            if(mviewContainer.getChildCount() == 0) {
                mviewContainer.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1위 후보 리스트롤 start animation
     */
    public void start() {
        // The first item appears at once; the timed loop starts only when the array has more than
        // one slot, counting slots rather than filled views.
        if(marrView != null && marrView.length > 0) {
            stop();
            replaceWinnerItem();

            if(marrView.length > 1) {
                continueSlideAnimation();
            }
        }
        misStarted = true;
    }

    /**
     * 1위 후보 리스트롤 stop animation
     */
    public void stop() {
        // Leaves the views in the container and keeps mpreView, so the next replaceWinnerItem
        // still plays that view's exit animation.
        misStarted = false;
        miCount = 0;
        if(mhandlerSliding != null) {
            mhandlerSliding.removeMessages(0);
        }
    }

    ///////////////////////////////////////////
    // Connect
    ///////////////////////////////////////////
    private void connectWinner() {
        // The response arrives at mResponseWinnerOkConnectListener, which rebuilds the list
        // through reset.
        HttpApi.winner(getActivity(), mResponseWinnerOkConnectListener);
    }
}
