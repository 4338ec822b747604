/*
 * Screen for buying point packages. It shows the user's points, builds a grid of purchase buttons
 * from a server response, and replays purchases stored in a local database to the server. On
 * resume, if an access token is saved, it calls the me endpoint, and both of that call's listeners
 * then request the button settings. The button-settings listener rebuilds the grid and shows the
 * recharge button only while stored purchases remain. Tapping a grid item checks login and phone
 * authentication, then asks the server whether charging is allowed before opening
 * InappGoogleActivity with the chosen type. Recharging sends stored purchases one at a time; each
 * purchase listener calls processRecharge for the next, and they share the pending list, the
 * current item and the success and failure counters.
 */
package com.alvenor.awards.charge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.db.InAppDbInfo;
import com.alvenor.awards.db.InAppListDB;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.OSUtil;
import com.alvenor.awards.view.ExpandableHeightGridView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChargePaidActivity extends BaseActivity {
	private final static String TAG = ChargePaidActivity.class.getSimpleName();

	/**
	 * Type codes passed to InappGoogleActivity as the skuType extra; the button-settings listener
	 * pairs each one with one of six server keys and one button image.
	 */
	private static final int INAPP_TYPE_1 = 0;
	private static final int INAPP_TYPE_2 = 1;
	private static final int INAPP_TYPE_3 = 2;
	private static final int INAPP_TYPE_4 = 3;
	private static final int INAPP_TYPE_5 = 4;
	private static final int INAPP_TYPE_6 = 5;
	
	private ImageView mbtnBanner;
	private Button mbtnRecharge;
	private MyPointInfoFragment mfragMyPointInfo;
	private ExpandableHeightGridView gridButton;
	private GridButtonAdapter adapterGridButton;
	private ArrayList<GridButtonAdapter.GridButtonColumn> arrGridButton;
	
	private SharedPreferences mPref;
	private InAppListDB inAppDB = null;
	/**
	 * The purchase being sent right now; both purchase listeners read its orderId once the
	 * response arrives.
	 */
	private InAppDbInfo storedInAppInfo = null;
	/**
	 * Queue of stored purchases still to send in the current recharge run; processRecharge takes
	 * items from its front.
	 */
	private ArrayList<InAppDbInfo> malistInAppDbInfo = null;
	/**
	 * Counters for the current recharge run, reset in recharge and shown in the final result
	 * dialog.
	 */
	private int miRechargeSuccess = 0;
	private int miRechargeFail = 0;
	/**
	 * Type of the grid item last tapped, kept in a field because the isCharge response listener
	 * reads it after the asynchronous call; -1 until an item is tapped.
	 */
	private int miType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_charge_paid);
		setTopBar(getString(R.string.title_paid_charge), ICON_TYPE.BACK, ICON_TYPE.CHARGE_GUIDE);
		
		mbtnBanner = findViewById(R.id.btnBanner);
		mbtnBanner.setOnClickListener(mClickListener);
		mbtnRecharge = findViewById(R.id.btnRecharge);
		mbtnRecharge.setOnClickListener(mClickListener);
		
		gridButton = findViewById(R.id.gridButton);
		gridButton.setExpanded(true);
		gridButton.setOnItemClickListener(this.mItemClickListener);
		arrGridButton = new ArrayList<GridButtonAdapter.GridButtonColumn>();
		// The adapter holds arrGridButton itself, so the button-settings listener fills that list
		// and then attaches the adapter to the grid.
		adapterGridButton = new GridButtonAdapter(this, arrGridButton);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mfragMyPointInfo = ( MyPointInfoFragment )getSupportFragmentManager().findFragmentById(R.id.fragMyPointInfo);
		// Shows zero until the me call returns the real point count.
		mfragMyPointInfo.setValue("0", "0");
		
		inAppDB = new InAppListDB(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A saved access token means the user is logged in; the me listeners then load the button
		// settings, so both branches end up fetching them.
		if(!"".equals(mPref.getString("com.alvenor.awards.AccessToken", "")))
		{
			connectMe();
		}
		else
		{
			connectShowInappButton();
			mfragMyPointInfo.setValue("0", "0");
		}
	}

	// 그리드뷰 item 클릭 이벤트
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String strAccessToken = mPref.getString("com.alvenor.awards.AccessToken", "");
			String strIsPhoneNumberAuth = mPref.getString("com.alvenor.awards.IsPhoneNumberAuth", "");
			// Login is checked before phone authentication, and only the value Y counts as
			// authenticated.
			if("".equals(strAccessToken))
			{
				AlertDialogManager.showAlertDialog(ChargePaidActivity.this, R.string.alert_need_login,
												   R.string.alert_confirm, AlertDialogListener.loginClickListener(ChargePaidActivity.this),
												   R.string.alert_cancel, null);
			}
			else if(!"Y".equals(strIsPhoneNumberAuth))
			{
				AlertDialogManager.showAlertDialog(ChargePaidActivity.this, R.string.alert_need_phone_auth,
												   R.string.alert_confirm, AlertDialogListener.phoneAuthClickListener(ChargePaidActivity.this),
												   R.string.alert_cancel, null);
			}
			else
			{
				// position indexes arrGridButton, which holds only the buttons the server enabled,
				// so the stored type says which package was picked; e.g. with only buttons 2 and 5
				// enabled, position 1 gives INAPP_TYPE_5 (4).
				connectIsCharge(arrGridButton.get(position).iType);
			}
		}
	};
	
	// 클릭 리스너 정의
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.btnBanner:
				{
					Intent intent = new Intent(ChargePaidActivity.this, WebBrowserActivity.class);
					intent.putExtra("url", "http://www.awards-app.example/Movesite");
					startActivity(intent);
					
					break;
				}

				case R.id.btnRecharge:
				{
					recharge();
					break;
				}
				default:
					break;
			}
		}
	};

	private void recharge()
	{
		String userCode = mPref.getString("com.alvenor.awards.UserCode", "");
		// Loads this user code's stored purchases to send, then starts the chain with fresh
		// counters.
		malistInAppDbInfo = inAppDB.selectForServer(userCode);
		miRechargeSuccess = 0;
		miRechargeFail = 0;
		processRecharge();
	}

	private boolean processRecharge()
	{
		// Sends only the first queued purchase and returns; the listener that handles its response
		// sends the next one, so requests run strictly one after another.
		while (malistInAppDbInfo != null && malistInAppDbInfo.size() != 0)
		{
			storedInAppInfo = malistInAppDbInfo.remove(0);
			connectPurchaseStoredProduct(storedInAppInfo.orderId, storedInAppInfo.sku, storedInAppInfo.token);
			return true;
		}
		// Reached once the queue is null or empty; the fail text is chosen when any purchase
		// failed, e.g. one success, one failure and one orderid_exists give success 1 and fail 1.
		AlertDialogManager.showAlertDialog(this, miRechargeFail > 0 ? getString(R.string.alert_paid_charge_recharge_result_fail, miRechargeSuccess, miRechargeFail) : getString(R.string.alert_paid_charge_recharge_result_success, miRechargeSuccess, miRechargeFail));

		// 미처리 결제 남아있는지 체크
		showRechargeButton();

		// 팬포인트 정보갱신
		connectMe();
		// true means a request was sent and the chain goes on; false means the run has finished.
		return false;
	}
	
	private void showRechargeButton()
	{
		String userCode = mPref.getString("com.alvenor.awards.UserCode", "");
		// Rereads the database rather than the in-memory queue, which is empty by the end of a
		// run.
		ArrayList<InAppDbInfo> arrList = inAppDB.selectForServer(userCode);
		if(arrList == null || arrList.size() == 0)
		{
			mbtnRecharge.setVisibility(View.GONE);
		}
		else
		{
			mbtnRecharge.setVisibility(View.VISIBLE);
		}
	}

	// ischarge 호출
	private void connectIsCharge(int iType)
	{
		// Stored before the request so the response listener can pass it on.
		this.miType = iType;
		HttpApi.isCharge(this, mRequestIsChargeOkConnectListener);
	}
	
	// 내 정보 가져오기(me 호출)
	private void connectMe()
	{
		HttpApi.me(this, mRequestMeOkConnectListener, mResponseMeErrorConnectListener);
	}
	
	// 인앱 버튼 visible/invisible (showChargeButton 호출)
	private void connectShowInappButton()
	{
		HttpApi.showChargeButton(this, mRequestShowInappButtonOkConnectListener);
	}

	// 인앱 결제 구매용 api
	private void connectPurchaseStoredProduct(String orderId, String sku, String token)
	{
		HttpApi.purchase(this, orderId, sku, token, mRequestPurchaseStoredProductOkConnectListener, mRequestPurchaseStoredProductErrorConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mRequestPurchaseStoredProductOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// Marks the order processed locally, counts the success and sends the next queued
				// purchase.
				inAppDB.updateIsProcessed(storedInAppInfo.orderId);
				miRechargeSuccess ++;
				processRecharge();
			}
			catch (Exception e)
			{
				// If anything here throws, the error dialog is shown and no further purchases are
				// sent in this run.
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};

	private DefaultHttpApi.ResponseErrorListener mRequestPurchaseStoredProductErrorConnectListener = new DefaultHttpApi.ResponseErrorListener()
	{
		@Override
		public void onErrorResponse(JSONObject errorJson)
		{
			try
			{
				String strMessage = errorJson.optString("message");
				// A message containing orderid_exists means the server already has this order, so
				// it is marked processed without counting as a failure; any other error counts as
				// a failure and leaves the record untouched.
				if(strMessage != null && strMessage.contains("orderid_exists"))
				{
					inAppDB.updateIsProcessed(storedInAppInfo.orderId);
				}
				else
				{
					miRechargeFail ++;
				}
				// The chain continues after either outcome, so one failing purchase does not stop
				// the rest.
				processRecharge();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};
	
	// listener
	private DefaultHttpApi.ResponseSuccessListener mRequestIsChargeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject objData = response.getJSONObject("data");
				
				// 결제 가능 여부
				String strIsCharge = objData.getJSONObject("Charge").getString("IsCharge_Android");
				String strIsChargeMessage = objData.getJSONObject("Charge").getString("IsChargeMessage_Android");
				// The flag is upper-cased, so y and Y both allow charging; any other value shows
				// the server's own message from IsChargeMessage_Android.
				if("Y".equals(strIsCharge.toUpperCase()))
				{
					// 구글 플레이 설치 여부 확인
					if(OSUtil.isGooglePlayServicesAvailable(ChargePaidActivity.this))
					{
						Intent intent = new Intent(ChargePaidActivity.this, InappGoogleActivity.class);
						// miType was set in connectIsCharge before this request was made.
						intent.putExtra("skuType", miType);
						startActivity(intent);
					}
					else
					{
						AlertDialogManager.showAlertDialog(ChargePaidActivity.this,
														   R.string.alert_need_google_play,
														   R.string.alert_confirm,
														   null);
					}
				}
				else
				{
					AlertDialogManager.showAlertDialog(ChargePaidActivity.this, strIsChargeMessage);
				}
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};
	
	private DefaultHttpApi.ResponseSuccessListener mRequestMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// Only the point total comes from the response; the second value is fixed at zero.
				String strMyPoints = response.getJSONObject("data").getString("Point");
				mfragMyPointInfo.setValue(strMyPoints, "0");
				connectShowInappButton();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};
	
	private DefaultHttpApi.ResponseErrorListener mResponseMeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener()
	{
		@Override
		public void onErrorResponse(JSONObject errorJson)
		{
			try
			{
				String strMessage = errorJson.optString("message");
				AlertDialogManager.showAlertDialog(ChargePaidActivity.this, strMessage);
				// Even when me fails, the button settings are still requested so the grid can be
				// shown.
				connectShowInappButton();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};

	private DefaultHttpApi.ResponseSuccessListener mRequestShowInappButtonOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject jsonObject)
		{
			try
			{
				JSONObject objData = jsonObject.getJSONObject("data");
				
				JSONObject jsonBtn = null;
				
				jsonBtn = objData.getJSONObject("Button");				
				
				// Cleared first so that a repeat response, which comes on each onResume, does not
				// add buttons twice.
				arrGridButton.clear();
				// Six keys, read by index 0 to 5. Each button is added only when its key holds Y
				// in any case; optString gives an empty string for a missing key, so that button
				// is skipped. The list keeps a fixed order with no gaps.
				String[] arrGooglePlayInapp =  getResources().getStringArray(R.array.server_result_inapp_key);
				// 1번 버튼
				String strValue = jsonBtn.optString(arrGooglePlayInapp[0]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_1, R.drawable.btn_pay_01));
				}
				
				// 2번 버튼
				strValue = jsonBtn.optString(arrGooglePlayInapp[1]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_2, R.drawable.btn_pay_02));
				}
				
				// 3번 버튼
				strValue = jsonBtn.optString(arrGooglePlayInapp[2]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_3, R.drawable.btn_pay_03));
				}
				
				// 4번 버튼
				strValue = jsonBtn.optString(arrGooglePlayInapp[3]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_4, R.drawable.btn_pay_04));
				}
				
				// 5번 버튼
				strValue = jsonBtn.optString(arrGooglePlayInapp[4]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_5, R.drawable.btn_pay_05));
				}
				
				// 6번 버튼
				strValue = jsonBtn.optString(arrGooglePlayInapp[5]);
				if(strValue != null && "Y".equals(strValue.toUpperCase()))
				{
					arrGridButton.add(new GridButtonAdapter.GridButtonColumn(ChargePaidActivity.INAPP_TYPE_6, R.drawable.btn_pay_06));
				}
				
				// Setting the adapter again after refilling the list makes the grid draw the new
				// contents.
				gridButton.setAdapter(adapterGridButton);
				// Recharge button visibility is refreshed on every button load, which also follows
				// each recharge run through connectMe.
				showRechargeButton();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
			}
		}
	};
}
