/*
 * Shows the top three candidates for one award at a time, with three award tabs and a view-all
 * button. The arguments carry the list of award types, one per tab, and a JSON string whose winner
 * object maps each type to a ranked array. onActivityCreated binds the views, restores the JSON
 * from saved state when it is present, and shows the first award. A tab click redraws the rows for
 * its award through setCandidateInfo, which also records the type that the view-all button later
 * passes to the vote tab.
 */
package com.alvenor.awards.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.utils.ImageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Top3Fragment extends Fragment {
    private static final String TAG = "Top3Fragment";
    private static final String ARGS_JSON_CANDIDATE_TAB_TYPE = "jsonCandidateTabType";
    private static final String ARGS_JSON_DATA = "jsonData";
    /**
     * This is both the number of tabs and the number of ranked rows. The view arrays are sized by
     * it, and the click cases use indices 0 to 2.
     */
    private static final int RANKING_LENTH = 3;
    private TextView mtxtTopRankTitle;
    private String[] marrAwardType;
    private TextView[] marrTxtAwards;
    private ImageView[] marrImgCandidateThumb;
    private TextView[] marrTxtCandidateName;
    private TextView[] marrTxtCandidateTitle;
    /**
     * Holds the full winner JSON, which onSaveInstanceState keeps across recreation.
     */
    private String jsonWinner = "";
    /**
     * Passed to goVoteTab when view all is tapped.
     */
    private String msSelectedAwardTyep;

    public static Top3Fragment newInstance(String[] jsonCandidateTabType, String jsonData) {
        Top3Fragment fragment = new Top3Fragment();
        Bundle args = new Bundle();
        args.putStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE, jsonCandidateTabType);
        args.putString(ARGS_JSON_DATA, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        mtxtTopRankTitle = getView().findViewById(R.id.txtTopRankTitle);

        // Needs at least one type for the first display below, and three types for every tab click
        // to have a type to show.
        marrAwardType = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE);

        marrTxtAwards = new TextView[RANKING_LENTH];
        marrImgCandidateThumb = new ImageView[RANKING_LENTH];
        marrTxtCandidateName = new TextView[RANKING_LENTH];
        marrTxtCandidateTitle = new TextView[RANKING_LENTH];

        marrTxtAwards[0] = getView().findViewById(R.id.txtAwards1);
        marrTxtAwards[0].setOnClickListener(mClickListener);
        marrTxtAwards[1] = getView().findViewById(R.id.txtAwards2);
        marrTxtAwards[1].setOnClickListener(mClickListener);
        marrTxtAwards[2] = getView().findViewById(R.id.txtAwards3);
        marrTxtAwards[2].setOnClickListener(mClickListener);

        marrImgCandidateThumb[0] = getView().findViewById(R.id.imgCandidateThumb1);
        marrImgCandidateThumb[1] = getView().findViewById(R.id.imgCandidateThumb2);
        marrImgCandidateThumb[2] = getView().findViewById(R.id.imgCandidateThumb3);

        marrTxtCandidateName[0] = getView().findViewById(R.id.txtCandidateName1);
        marrTxtCandidateName[1] = getView().findViewById(R.id.txtCandidateName2);
        marrTxtCandidateName[2] = getView().findViewById(R.id.txtCandidateName3);

        marrTxtCandidateTitle[0] = getView().findViewById(R.id.txtCandidateTitle1);
        marrTxtCandidateTitle[1] = getView().findViewById(R.id.txtCandidateTitle2);
        marrTxtCandidateTitle[2] = getView().findViewById(R.id.txtCandidateTitle3);

        getView().findViewById(R.id.btnViewAll).setOnClickListener(mClickListener);

        if (getArguments() != null) {
            jsonWinner = getArguments().getString(ARGS_JSON_DATA, "");
        }

        // Saved state overrides the argument, so after recreation the JSON saved in
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            jsonWinner = savedInstanceState.getString(ARGS_JSON_DATA);
        }

        mtxtTopRankTitle.setText(R.string.main_sub_title_top3);
        // The first award type is always shown first, even after recreation, because the selected
        // type is not put into saved state.
        setCandidateInfo(marrAwardType[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_JSON_DATA, jsonWinner);
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtAwards1:
                    setCandidateInfo(marrAwardType[0]);
                    break;
                case R.id.txtAwards2:
                    setCandidateInfo(marrAwardType[1]);
                    break;
                case R.id.txtAwards3:
                    setCandidateInfo(marrAwardType[2]);
                    break;
                case R.id.btnViewAll:
                    // Only a TabsActivity host can switch tabs; with any other host the tap does
                    // nothing.
                    if (getActivity() instanceof TabsActivity) {
                        ((TabsActivity) getActivity()).goVoteTab(msSelectedAwardTyep);
                    }
                    break;
            }
        }
    };

    private void setCandidateInfo(final String awardType) {
        try {
            // Expects an object whose winner member maps each award type to an array. A missing
            // winner or type key throws, the catch logs it, and the screen and the selected type
            // stay as they were.
            JSONObject jsonObject = new JSONObject(jsonWinner);
            JSONObject jsonObjectWinner = jsonObject.getJSONObject("winner");
            JSONArray jsonArray = jsonObjectWinner.getJSONArray(awardType);
            // An empty array skips all redrawing and leaves the tabs and rows from the previous
            // award, but the type is still recorded below.
            if (jsonArray.length() != 0) {

                // Resets every tab to white with the symbol colour text before one tab is
                // highlighted.
                for (int i = 0; i < marrAwardType.length; i++) {
                    marrTxtAwards[i].setBackgroundColor(Color.WHITE);
                    marrTxtAwards[i].setTextColor(ContextCompat.getColor(getActivity(), R.color.color_symbol));
                }

                // Highlight the tab of the selected award
                for (int i = 0; i < marrAwardType.length; i++) {
                    if (marrAwardType[i].equals(awardType)) {
                        marrTxtAwards[i].setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_symbol));
                        marrTxtAwards[i].setTextColor(Color.WHITE);
                        break;
                    }
                }

                // Fills three rows. With a list of one or two, the remaining rows are emptied.
                for (int i = 0; i < RANKING_LENTH; i++) {
                    // optJSONObject gives null past the end of the array. For example, with two
                    // winners the entry at i = 2 is null, so row 3 is blanked. Entries beyond the
                    // third are never shown.
                    JSONObject winnerJsonObject = jsonArray.optJSONObject(i);
                    if (winnerJsonObject == null) {
                        marrImgCandidateThumb[i].setImageDrawable(null);
                        marrTxtCandidateName[i].setText("");
                        marrTxtCandidateTitle[i].setText("");
                        continue;
                    }

                    // CandidateInfo is required, and getInt throws on a missing CandidateID.
                    // Either case ends the loop through the catch, so later rows keep their
                    // earlier contents.
                    JSONObject candidateInfo = winnerJsonObject.getJSONObject("CandidateInfo");
                    String name = candidateInfo.optString("Name", "");
                    String title = candidateInfo.optString("Title", "");

                    // ImageUtil receives the image path (an empty string when it is absent), the
                    // candidate ID and the target view.
                    ImageUtil.setCandidateImage(getActivity(), winnerJsonObject.optString("ImagePath"), winnerJsonObject.getInt("CandidateID"), marrImgCandidateThumb[i]);
                    marrTxtCandidateName[i].setText(name);
                    marrTxtCandidateTitle[i].setText(title);
                }
            }

            // This assignment is what "View all" later uses. The field stays null until a call
            // succeeds.
            this.msSelectedAwardTyep = awardType;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
