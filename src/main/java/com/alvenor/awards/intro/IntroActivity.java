/*
 * Shows the splash screen, fetches server configuration and winner data, then hands everything to
 * TabsActivity. onCreate sets the intro image, performs any logout the preferences require,
 * subscribes to a language-specific topic and records notification extras. The config listener
 * stores the parsed sections in fields and then requests winner data, unless a server check or
 * upgrade dialog stops the flow. The winner listener schedules MoveMainHandler, which builds the
 * TabsActivity intent from the fields both responses set, so this order is required.
 */
package com.alvenor.awards.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.fcm.MyFirebaseInstanceIDService;
import com.alvenor.awards.fcm.MyFirebaseMessagingService;
import com.alvenor.awards.settings.MyPageActivity;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.OSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;

public class IntroActivity extends BaseActivity {

	/**
	 * Extra keys for the data passed to TabsActivity; the JSON sections travel as strings, the tab
	 * names and types as string arrays.
	 */
	public static final String INTENT_EXTRA_SNS_LINK = "SNSLink";
	public static final String INTENT_EXTRA_SEASON_INFO = "SeasonInfo";
	public static final String INTENT_EXTRA_CANDIDATE_TAB_NAME = "CandidateTabName";
    public static final String INTENT_EXTRA_CANDIDATE_TAB_TYPE = "CandidateTabType";
    public static final String INTENT_EXTRA_WINNER_INFO = "WinnerInfo";
	public static final String INTENT_EXTRA_HEAD_LINE = "HeadLine";
	public static final String INTENT_EXTRA_PERIOD_INFO = "PeriodInfo";
	public static final String INTENT_EXTRA_NOTI_INFO = "NotiInfo";

	private static final String TAG = "IntroActivity";

	private ImageView mimgIntro;

	private SharedPreferences mpref;

	/**
	 * Never null after onCreate, since the preference defaults to empty, which the config listener
	 * relies on when it calls equals on it.
	 */
	private String msIntroImageUrl = null;
	private String msPackageName = null;

	private JSONObject mjsonObjectNoti = null;
	private JSONObject mjsonObjectHeadLine = null;
	private JSONObject mjsonObjectSeason = null;
	private JSONObject mjsonObjectSNSLink = null;
	private JSONObject mjsonObjectPeriod = null;
	private JSONObject mjsonObjectWinner = null;

	/**
	 * Stay null when the server sends no AwardType entries, and TabsActivity then receives null
	 * arrays.
	 */
	private String[] marrCandidateTabName;
    private String[] marrCandidateTabType;

	/**
	 * Message and type from the notification that launched or re-entered this activity, forwarded
	 * unchanged to TabsActivity; both are null for a normal launch.
	 */
	private String msMsg = null;
	private String msType = null;

	private MoveMainHandler handlerMoveMain = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//notification bar 없애기
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_intro);
        setShowTopBar(false);

		mimgIntro = findViewById(R.id.imgIntro);

		BaseApplication.sendAnalyticsWithActivityName(TAG);

		mpref = PreferenceManager.getDefaultSharedPreferences(this);

		msIntroImageUrl = mpref.getString("com.alvenor.awards.IntroImageUrl", "");

		// An empty cached URL means no downloaded image is stored yet, so the bundled resource is
		// used. Any exception while opening or reading the file falls back to the same resource.
		if(!"".equals(msIntroImageUrl)) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				FileInputStream in = openFileInput("img_intro_bg");
				Bitmap  bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				mimgIntro.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
				mimgIntro.setImageResource(R.drawable.img_intro_bg);
			}
		} else {
			mimgIntro.setImageResource(R.drawable.img_intro_bg);
		}

		// The flag is written after the logout, so this forced logout happens only once for a
		// given preference store.
		if(!mpref.getBoolean("com.alvenor.awards.SBA2018", false)) {

			//auth logout
			MyPageActivity.logout(this);

			SharedPreferences.Editor editor = mpref.edit();
			editor.putBoolean("com.alvenor.awards.SBA2018", true);
			editor.apply();
		}

		// AutoLogin defaults to true, so the user is logged out on each start only when the
		// preference was stored as false.
		if(!mpref.getBoolean("com.alvenor.awards.AutoLogin", true)) {
			//auth logout
			MyPageActivity.logout(this);
		}

		// Only the logging side effect is used; the returned token is discarded.
		MyFirebaseInstanceIDService.getToken();

		String sLang = LocaleUtil.getLanguage().toUpperCase();

		// The topic is chosen by the uppercased language: "KO" gets the Korean topic, and "ZH"
		// splits on whether the locale contains "ZH_CN". Every other language, for example "FR",
		// falls to the English topic.
		if("KO".equals(sLang)) {
			FirebaseMessaging.getInstance().subscribeToTopic("subAndroidKo");
		} else if("ZH".equals(sLang)) {

			if(LocaleUtil.getLocale().toUpperCase().contains("ZH_CN")) {
				FirebaseMessaging.getInstance().subscribeToTopic("subAndroidZhCn");

			} else {
				FirebaseMessaging.getInstance().subscribeToTopic("subAndroidZhOther");
			}
		} else {
			FirebaseMessaging.getInstance().subscribeToTopic("subAndroidEn");
		}

		Intent i = getIntent();
		if(i != null) {
			msMsg = i.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_MSG);
			msType = i.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_TYPE);
		}

		connectConfig();
	}

	/**
	 * Only the notification extras are replaced; the config flow already under way is not
	 * restarted, and the handler forwards these latest values.
	 */
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);

		if(i != null) {
			msMsg = i.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_MSG);
			msType = i.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_TYPE);
		}

	}

	@Override
	public void onBackPressed() {
		// Removing the delayed message stops TabsActivity from being launched after the user
		// leaves the splash screen. A null handler means the winner response has not arrived yet.
		if(handlerMoveMain != null) {
			handlerMoveMain.removeMessages(0);
		}
		super.onBackPressed();
	}

	/**
	 * True only when the server version is strictly greater than the installed one; a null server
	 * version counts as not newer.
	 */
	private boolean isNewVersion(String versionPlayStore) {
		if (versionPlayStore == null) {
			return false;
		}

		String versionCurr = OSUtil.getAppVersion(this);

		return compareVersions(versionCurr, versionPlayStore) < 0;
	}

	/**
	 * Returns a negative, zero or positive value like compareTo, comparing dotted parts as numbers
	 * rather than text. Example: "1.2.10" against "1.3" compares 1 with 1, then 2 with 3, and
	 * returns a negative value. A non-numeric part throws NumberFormatException.
	 */
	private int compareVersions(String versionCurr, String versionLatest) {
		String[] vals1 = versionCurr.split("\\.");
		String[] vals2 = versionLatest.split("\\.");
		int minLength = Math.min(vals1.length, vals2.length);
		// compare each ordinal numerically until the first difference
		for (int i = 0; i < minLength; i++) {
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			if (diff != 0) {
				return diff;
			}
		}
		// the strings are equal or one string is a prefix of the other
		// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
		return Integer.valueOf(vals1.length).compareTo(Integer.valueOf(vals2.length));
	}

	private void connectConfig() {

		HttpApi.config(this, mResponseConfigOkConnectListener);

	}

	/**
	 * Parses the config response into the fields MoveMainHandler later reads, then decides whether
	 * to stop at a dialog or continue to connectWinner. Any missing key makes getJSONObject or
	 * getString throw, which ends in the unknown-error dialog before winner data is requested.
	 */
	DefaultHttpApi.ResponseSuccessListener mResponseConfigOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

		@Override
		public void onResponse(JSONObject response) {

			try {
				JSONObject jsonObjectData = response.getJSONObject("data");
				// This value and the IsCharge value are not stored, but their keys are still
				// required, because a missing key throws.
				jsonObjectData.getJSONObject("Version").getString("Version_Android");
				msPackageName = jsonObjectData.getJSONObject("PackageName").getString("PackageName_Android");
				String sIsUpgrade = jsonObjectData.getString("IsUpgrade_Android");
				String sUpgradeMessage = jsonObjectData.getJSONObject("UpgradeMessage").getString("UpgradeMessage_Android");
				String sIsServerCheck = jsonObjectData.getString("IsServerCheck_Android");
				String sServerCheckMessage = jsonObjectData.getJSONObject("ServerCheckMessage").getString("ServerCheckMessage_Android");
				jsonObjectData.getJSONObject("IsCharge").getString("IsCharge_Android");

				String sIntroImageUrl = jsonObjectData.getJSONObject("Image_Intro").getString("Image_Intro_Android");

				if(sIntroImageUrl == null) {
					sIntroImageUrl = "";
				}

				// The server's URL is compared with the URL cached at onCreate, and the image is
				// downloaded again only when the server URL changed.
				if(!IntroActivity.this.msIntroImageUrl.equals(sIntroImageUrl)) {
					BaseApplication.downloadFile(sIntroImageUrl, "img_intro_bg", "com.alvenor.awards.IntroImageUrl");
				}

				// The home image is downloaded ahead of time when its server URL differs from the
				// stored one, including while the stored value is still the empty default.
				String sHomeImageUrl = mpref.getString("com.alvenor.awards.HomeImageUrl", "");

				String sMainImageUrl = jsonObjectData.getJSONObject("Image_Main").getString("Image_Main_Android");

				if(sMainImageUrl == null) {
					sMainImageUrl = "";
				}

				if(!sHomeImageUrl.equals(sMainImageUrl)) {
					BaseApplication.downloadFile(sMainImageUrl, "img_home_bg", "com.alvenor.awards.HomeImageUrl");
				}

				JSONArray jsonArrayAward = jsonObjectData.getJSONArray("AwardType");

				if(jsonArrayAward != null && jsonArrayAward.length() > 0) {

					int iAwardCount = jsonArrayAward.length();

					marrCandidateTabName = new String[iAwardCount];
					marrCandidateTabType = new String[iAwardCount];

					for(int i = 0; i < iAwardCount; i++) {
						JSONObject jsonObjectAward = jsonArrayAward.getJSONObject(i);
						marrCandidateTabName[i] = jsonObjectAward.getString("Title");
						marrCandidateTabType[i] = jsonObjectAward.getString("Type");
					}
				}

				mjsonObjectNoti = new JSONObject();
				mjsonObjectNoti.put("IsNoti", jsonObjectData.getJSONObject("IsNoti").getString("IsNoti_Android"));
				mjsonObjectNoti.put("Msg", jsonObjectData.getJSONObject("NotiMessage").getString("NotiMessage_Android"));
				mjsonObjectNoti.put("IsNoti_URL", jsonObjectData.getJSONObject("IsNotiURL").getString("IsNotiURL_Android"));
				mjsonObjectNoti.put("Noti_URL", jsonObjectData.getJSONObject("NotiURL").getString("NotiURL_Android"));

				mjsonObjectHeadLine = new JSONObject();
				mjsonObjectHeadLine.put("HeadLineMsg", jsonObjectData.getJSONObject("HeadLineMessage").getString("HeadLineMessage_Android"));
				mjsonObjectHeadLine.put("HeadLineURL", jsonObjectData.getJSONObject("HeadLinePath").getString("HeadLinePath_Android"));

				mjsonObjectSNSLink = new JSONObject();
				mjsonObjectSNSLink.put("URL1", jsonObjectData.getString("URL1"));
				mjsonObjectSNSLink.put("URL2", jsonObjectData.getString("URL2"));
				mjsonObjectSNSLink.put("URL3", jsonObjectData.getString("URL3"));
				mjsonObjectSNSLink.put("URL4", jsonObjectData.getString("URL4"));
				mjsonObjectSNSLink.put("URL5", jsonObjectData.getString("URL5"));

				mjsonObjectPeriod = new JSONObject();
				mjsonObjectPeriod.put("StartDateTime", jsonObjectData.getString("StartDateTime"));
				mjsonObjectPeriod.put("EndDateTime", jsonObjectData.getString("EndDateTime"));

				mjsonObjectSeason = new JSONObject();
				mjsonObjectSeason.put("ButtonURL", jsonObjectData.getString("Button_URL"));
				mjsonObjectSeason.put("IsShowButton", jsonObjectData.getString("IsShow_Button"));
				mjsonObjectSeason.put("CurrentSeason", jsonObjectData.getString("Current_Season"));
				mjsonObjectSeason.put("ButtonTitle", jsonObjectData.getJSONObject("Button_Title").getString("Button_Title_Android"));
				mjsonObjectSeason.put("IsShowChargeButton", jsonObjectData.getString("IsChargeShow_Button"));

				// The server check comes first: "y" or "Y" shows a dialog whose only button
				// finishes the activity, so neither the upgrade check nor the winner request
				// follows.
				if("Y".equals(sIsServerCheck.toUpperCase())) {

					AlertDialogManager.showAlertDialog(IntroActivity.this, sServerCheckMessage, getString(R.string.alert_finish), AlertDialogListener.finishClickListener(IntroActivity.this));

				} else {

					// IsUpgrade_Android holds a version string, and an empty value skips the
					// check. With installed "1.0.5" and server "1.1.0", the user is offered the
					// store or finishing the app. With "1.0.5" on the server, the flow continues.
					if(!"".equals(sIsUpgrade)) {

						boolean isNewVersion = isNewVersion(sIsUpgrade);

						if(isNewVersion) {
							AlertDialogManager.showAlertDialog(IntroActivity.this, sUpgradeMessage, IntroActivity.this.getString(R.string.alert_confirm), AlertDialogListener.goMarketClickListener(IntroActivity.this, msPackageName),
									getString(R.string.alert_finish), AlertDialogListener.finishClickListener(IntroActivity.this));

						} else {

							connectWinner();
						}
					} else {
						connectWinner();
					}

				}

			} catch (Exception e) {
				e.printStackTrace();

				AlertDialogManager.unknownErrorAlertDialog(IntroActivity.this, e);
			}
		}
	};

	private void connectWinner() {
		HttpApi.winner(this, mResponseWinnerOkConnectListener);
	}

	DefaultHttpApi.ResponseSuccessListener mResponseWinnerOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

		@Override
		public void onResponse(JSONObject response) {
			try {

				// Code 204 becomes an empty object instead of reading "data", so the handler
				// always has a non-null winner object to serialise.
				int iCode = response.getInt("code");

				if(iCode == 204) {
					mjsonObjectWinner = new JSONObject();
				} else {
					mjsonObjectWinner = response.getJSONObject("data");
				}

				// The handler is created once and reused. The 1500 ms delay keeps the splash
				// visible, and onBackPressed cancels it by message id 0.
				if(handlerMoveMain == null) {
					handlerMoveMain = new MoveMainHandler();
				}

				handlerMoveMain.sendEmptyMessageDelayed(0, 1500);

			} catch (Exception e) {

				AlertDialogManager.unknownErrorAlertDialog(IntroActivity.this, e);
			}
		}
	};

	/**
	 * Runs when the delay ends and needs every config section and the winner object set, as both
	 * listeners do before the message is sent. finish removes the splash from the back stack, so
	 * Back from TabsActivity does not return here.
	 */
	private class MoveMainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Intent intent = new Intent(IntroActivity.this, TabsActivity.class);
			intent.putExtra(INTENT_EXTRA_NOTI_INFO, mjsonObjectNoti.toString());
			intent.putExtra(INTENT_EXTRA_WINNER_INFO, mjsonObjectWinner.toString());
			intent.putExtra(INTENT_EXTRA_PERIOD_INFO, mjsonObjectPeriod.toString());
			intent.putExtra(INTENT_EXTRA_HEAD_LINE, mjsonObjectHeadLine.toString());
			intent.putExtra(INTENT_EXTRA_SNS_LINK, mjsonObjectSNSLink.toString());
			intent.putExtra(INTENT_EXTRA_SEASON_INFO, mjsonObjectSeason.toString());
			intent.putExtra(INTENT_EXTRA_CANDIDATE_TAB_NAME, marrCandidateTabName);
            intent.putExtra(INTENT_EXTRA_CANDIDATE_TAB_TYPE, marrCandidateTabType);
			intent.putExtra(MyFirebaseMessagingService.INTENT_EXTRA_MSG, msMsg);
			intent.putExtra(MyFirebaseMessagingService.INTENT_EXTRA_TYPE, msType);

			startActivity(intent);
			finish();
		}
	}

}
