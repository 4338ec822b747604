/*
 * Shows one candidate's details and lets the signed-in user vote for them. onCreate reads the
 * candidate and the parallel tab name and type arrays from the launching intent and fills the
 * views. Every onResume fetches the user's account and pushes points and the remaining vote count
 * for this award type into the point info fragment. Tapping the vote area checks the stored access
 * token and phone-auth flag before calling the vote API; a successful vote refreshes the same
 * fragment and offers a dialog that votes again. Both response handlers use marrTabTypes and
 * msAwardType to pick which remaining-count field to read.
 */
package com.alvenor.awards.vote;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.browser.WebViewActivity;
import com.alvenor.awards.charge.MyPointInfoFragment;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.ColorUtil;
import com.alvenor.awards.utils.ImageUtil;
import com.alvenor.awards.utils.StringUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class VoteDetailActivity extends BaseActivity {
	private static final String TAG = "VoteDetailActivity";
	
	// INTENT_EXTRA_DATA_*
	public static final String INTENT_EXTRA_CANDIDATE_ID = "candidateID";
	public static final String INTENT_EXTRA_SORT = "sort";
	public static final String INTENT_EXTRA_NAME = "name";
	public static final String INTENT_EXTRA_TITLE = "title";
	public static final String INTENT_EXTRA_AGE = "age";
	public static final String INTENT_EXTRA_BODY_INFO = "bodyInfo";
	public static final String INTENT_EXTRA_SORT_TYPE = "sortType";
	public static final String INTENT_EXTRA_AWARD_TYPE = "awardType";
	public static final String INTENT_EXTRA_SEASON_TYPE = "seasonType";
	public static final String INTENT_EXTRA_VOTE_PERCENT = "votePercent";
	public static final String INTENT_EXTRA_RANK = "rank";
	public static final String INTENT_EXTRA_IMG_URL = "imgUrl";

    private MyPointInfoFragment mfragMyPointInfo = null;

    private int miCandidateId = 0;
    private int miSort = 0;
    private String msName;
    private String msTitle;
    private String msAge;
    private String msBodyInfo;
    private int miSortType = 0;
    private String msAwardType;
    private String msSeasonType;
	/**
	 * Parallel arrays: marrTabNames[i] is the label shown for award type marrTabTypes[i].
	 */
	private String[] marrTabNames;
	private String[] marrTabTypes;

    private ImageView mimgRank = null;
    private TextView mtxtSeasonTitle = null;
    private TextView mtxtCandidateName = null;
    private TextView mtxtCandidateTitle = null;
    private TextView mtxtCandidateSubTitle = null;
    private TextView mtxtCandidateInfo = null;
    private ImageView mimgCandidateThumb = null;

	/**
	 * One listener serves the banner, the profile button and the vote area, and dispatches on the
	 * clicked view's id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vId = v.getId();
			switch (vId) {
				case R.id.btnBanner:
				{
					Intent intent = new Intent(VoteDetailActivity.this, WebBrowserActivity.class);
					intent.putExtra("url", "http://banner.example/Movesite");
					startActivity(intent);
					break;
				}
				case R.id.btnViewProfile:
				{
					Intent intent = new Intent(VoteDetailActivity.this, WebViewActivity.class);
					intent.putExtra("title", getString(R.string.vote_see_profile));
					// The profile page is addressed by the sort value taken from the intent, not
					// by the candidate id.
					intent.putExtra("url", "http://203.0.113.10/contest/contestant/2018/" + Integer.toString(miSort));
					startActivity(intent);
					break;
				}
				case R.id.layoutVoteUseDetail:
				{
					// Login state lives in the default shared preferences; an absent token reads
					// as an empty string, which means the user is not signed in.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VoteDetailActivity.this);
					String sToken = pref.getString("com.alvenor.awards.AccessToken", "");
					String sIsPhoneNumberAuth = pref.getString("com.alvenor.awards.IsPhoneNumberAuth", "");

					if ("".equals(sToken)) {
						AlertDialogManager.showAlertDialog(VoteDetailActivity.this, R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(VoteDetailActivity.this), R.string.alert_cancel, null);

						return;
					}

					// Uppercasing lets the check accept "y" as well as "Y"; any other value,
					// including the empty default, sends the user to phone authentication first.
					if (!"Y".equals(sIsPhoneNumberAuth.toUpperCase())) {
						AlertDialogManager.showAlertDialog(VoteDetailActivity.this, R.string.alert_need_phone_auth, R.string.alert_confirm, AlertDialogListener.phoneAuthClickListener(VoteDetailActivity.this), R.string.alert_cancel, null);

						return;
					}

					// Reached only when both the login check and the phone-auth check pass.
					connectVote();

					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_detail);

		setTopBar(getString(R.string.title_vote_detail), ICON_TYPE.BACK, BaseActivity.ICON_TYPE.GUIDE);

		// Analytics
		BaseApplication.sendAnalyticsWithActivityName(TAG);

		// Looked up from the layout so both response handlers can update points and remaining
		// votes.
		mfragMyPointInfo = (MyPointInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragMyPointInfo);
		
        mimgRank = findViewById(R.id.imgRank);
        mtxtSeasonTitle = findViewById(R.id.txtSeasonTitle);
        mtxtCandidateName = findViewById(R.id.txtCandidateName);
        mtxtCandidateTitle = findViewById(R.id.txtCandidateTitle);
        mtxtCandidateSubTitle = findViewById(R.id.txtCandidateSubTitle);
        mtxtCandidateInfo = findViewById(R.id.txtCandidateInfo);
        mimgCandidateThumb = findViewById(R.id.imgCandidateThumb);

        ImageView imgBanner = findViewById(R.id.btnBanner);
		imgBanner.setOnClickListener(mClickListener);

		LinearLayout layoutVoteUseDetail = findViewById(R.id.layoutVoteUseDetail);
		layoutVoteUseDetail.setOnClickListener(mClickListener);
        
        Button btnViewProfile = findViewById(R.id.btnViewProfile);
        btnViewProfile.setOnClickListener(mClickListener);
        
        Intent i = getIntent();
        miCandidateId = i.getIntExtra(INTENT_EXTRA_CANDIDATE_ID, 0);
        miSort = i.getIntExtra(INTENT_EXTRA_SORT, 0);
        msName = i.getStringExtra(INTENT_EXTRA_NAME);
        msTitle = i.getStringExtra(INTENT_EXTRA_TITLE);
        msAge = i.getStringExtra(INTENT_EXTRA_AGE);
        msBodyInfo = i.getStringExtra(INTENT_EXTRA_BODY_INFO);
        miSortType = i.getIntExtra(INTENT_EXTRA_SORT_TYPE, 0);
        msAwardType = i.getStringExtra(INTENT_EXTRA_AWARD_TYPE);
        msSeasonType = i.getStringExtra(INTENT_EXTRA_SEASON_TYPE);
        String sVotePercent = i.getStringExtra(INTENT_EXTRA_VOTE_PERCENT);
        int iRank = i.getIntExtra(INTENT_EXTRA_RANK, 0);
        String sImgUrl = i.getStringExtra(INTENT_EXTRA_IMG_URL);

		marrTabNames = getIntent().getStringArrayExtra("CandidateTabName");
		marrTabTypes = getIntent().getStringArrayExtra("CandidateTabType");

		// Falls back to the first tab's name when the award type matches no entry; for example,
		// types {"a","b"} with award type "c" label the screen with marrTabNames[0].
		int nTabIndex = 0;

		for (int j=0; j<marrTabTypes.length; j++) {
			if (marrTabTypes[j].equals(msAwardType)) {
				nTabIndex = j;
				break;
			}
		}

		String tabName = marrTabNames[nTabIndex];

        mtxtSeasonTitle.setText(getString(R.string.vote_detail_sub_title_award_type, tabName));
        mtxtCandidateName.setText(msName);
        mtxtCandidateTitle.setText(msTitle);
        mtxtCandidateInfo.setText(getString(R.string.vote_candidate_detail_info, StringUtil.evl(msAge), StringUtil.evl(msBodyInfo)));
		ColorUtil.setBackgroundColorByResource(this, mimgRank, R.color.color_symbol);
		ImageUtil.setCandidateImage(this, sImgUrl, miCandidateId, mimgCandidateThumb);
    }
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the points and vote count shown refresh after returning from
		// any other screen.
		connectMe();
    }
	
	private void connectMe() {
		HttpApi.me(this, mResponseMeOkConnectListener);
	}
	/**
	 * Expects data.Point and a per-award remaining count; a missing key throws a JSONException,
	 * which is shown through the unknown-error dialog.
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {
				JSONObject joData = response.getJSONObject("data");
				String sPoint = joData.getString("Point");
				// Stays "0" when the current award type is not in the tab list.
				String sRemainVoteCount = "0";
				for (int i = 0; i < marrTabTypes.length; i++) {
					if (marrTabTypes[i].equals(msAwardType)) {
						// The key is built from the uppercased type: for type "male" it reads
						// RemainVoteCountMALE.
						sRemainVoteCount = joData.getString("RemainVoteCount" + marrTabTypes[i].toUpperCase());

						break;
					}
				}

				mfragMyPointInfo.setValue(sPoint, sRemainVoteCount);
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(VoteDetailActivity.this, e);
			}
		}
	};
	
	/**
	 * Sends the candidate id, award type and season; the result is handled by
	 * mResponseVoteOkConnectListener.
	 */
	private void connectVote() {
		HttpApi.vote(this, miCandidateId, msAwardType, msSeasonType, mResponseVoteOkConnectListener);
	}
	/**
	 * The vote response nests its payload: data.data is a JSON string, not an object, so it is
	 * parsed a second time before Point and the remaining count are read.
	 */
	private DefaultHttpApi.ResponseSuccessListener mResponseVoteOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject response) {
			try {	
				JSONObject joData = response.getJSONObject("data");
				String sMessage = joData.getString("message");
				String sData = joData.getString("data");
				// Replaces joData with the inner object, so the lookups below read the nested
				// fields rather than the outer level that held the message.
				joData = new JSONObject(sData);
				String sPoint = joData.getString("Point");							
				String sRemainVoteCount = "0";
				for (int i = 0; i < marrTabTypes.length; i++) {
					if (marrTabTypes[i].equals(msAwardType)) {
						sRemainVoteCount = joData.getString("RemainVoteCount" + marrTabTypes[i].toUpperCase());

						break;
					}
				}

				mfragMyPointInfo.setValue(sPoint, sRemainVoteCount);
				
				// The server message becomes the dialog body; confirming casts another vote
				// through mContinueVoteClickListener, and cancelling just closes the dialog.
				AlertDialogManager.showAlertDialog(VoteDetailActivity.this, sMessage, getString(R.string.alert_continue_vote), mContinueVoteClickListener, getString(R.string.alert_cancel), null);
			} catch (Exception e) {
				AlertDialogManager.unknownErrorAlertDialog(VoteDetailActivity.this, e);
			}
		}
	};
	/**
	 * Calls connectVote directly, without repeating the login and phone checks from the click
	 * handler; those checks already passed before the first vote could be sent.
	 */
	private DialogInterface.OnClickListener mContinueVoteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			connectVote();
		}
	};
}
