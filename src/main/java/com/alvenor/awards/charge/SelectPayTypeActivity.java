/*
 * Lets the user pick a payment method from a list chosen by device language, then starts the
 * matching payment flow for the product type passed in the launching intent. Each tap first checks
 * that login data exists in the default shared preferences; without it, only a login alert
 * appears. Items are matched by their displayed label. Google in-app goes to InappGoogleActivity,
 * three methods go to InappInicisActivity with a product id looked up by product type, and two
 * methods open an external payment URL. Every route that launches something also finishes this
 * activity.
 */
package com.alvenor.awards.charge;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.OSUtil;

import java.util.Arrays;
import java.util.List;

public class SelectPayTypeActivity extends BaseActivity {
    private static final String TAG = "SelectPayTypeActivity";
    public static final String INTENT_EXTRA_SKU_TYPE = "SKU_TYPE";

    private ListView mlistView;
    /**
     * Fixed-size list built with Arrays.asList over a string array resource; its labels must match
     * the literals tested in the click listener.
     */
    private List<String> malistGeneral;
    private ArrayAdapter<String> mAdapter;
    /**
     * Product type from INTENT_EXTRA_SKU_TYPE, default 0. It is used as an index into
     * key_payment_inicis_product_id and sent unchanged to the other flows.
     */
    private int miSkuType = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_list);

        // Language is checked before locale, so a Korean language setting wins. Both values are
        // upper-cased so case does not matter, and anything that is neither Korean nor contains
        // ZH_CN gets the generic list.
        if (LocaleUtil.getLanguage().toUpperCase().equals("KO")) {
            malistGeneral = Arrays.asList(getResources().getStringArray(R.array.payment_type_ko));
        } else if (LocaleUtil.getLocale().toUpperCase().contains("ZH_CN")) {
            malistGeneral = Arrays.asList(getResources().getStringArray(R.array.payment_type_zh_cn));
        } else {
            malistGeneral = Arrays.asList(getResources().getStringArray(R.array.payment_type_other));
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, malistGeneral);
        mlistView =findViewById(R.id.listCustomAlert);
        mlistView.setAdapter(mAdapter);
        mlistView.setOnItemClickListener(mItemClickListener);

        // 제품 타입 가져오기
        miSkuType = getIntent().getIntExtra(INTENT_EXTRA_SKU_TYPE, 0);
	}

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            // The three login values are read from preferences on every tap, with an empty string
            // as the default for each.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SelectPayTypeActivity.this);
            String strAccessToken = pref.getString("com.alvenor.awards.AccessToken", "");
            String strEmailAddress = pref.getString("com.alvenor.awards.UserEmailAddress", "");
            String strUserCode = pref.getString("com.alvenor.awards.UserCode", "");

            // Read before the login check, though only the three InappInicisActivity branches use
            // it; miSkuType must be a valid index into this array.
            String[] arrSkuList = getResources().getStringArray(R.array.key_payment_inicis_product_id);

            // An empty value for any of the three keys counts as logged out; the alert is shown
            // and the tap does nothing else.
            if("".equals(strAccessToken) || "".equals(strEmailAddress) || "".equals(strUserCode)){
                AlertDialogManager.showAlertDialog(SelectPayTypeActivity.this, R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginAndFinishClickListener(SelectPayTypeActivity.this), R.string.alert_cancel, AlertDialogListener.finishClickListener(SelectPayTypeActivity.this));
                return;
            }

            // Matching is on the label text, Korean or English, so a label that matches no branch
            // does nothing.
            if("● 구글 인앱".equals(mAdapter.getItem(position)) || "● Google-Inapp".equals(mAdapter.getItem(position))){
                if (OSUtil.isGooglePlayServicesAvailable(SelectPayTypeActivity.this)) {
                    // 구글인앱결제
                    Intent intent = new Intent(SelectPayTypeActivity.this, InappGoogleActivity.class);
                    // This flow receives the numeric product type under "skuType", whereas the
                    // InappInicisActivity flows get a product id string under "SKU".
                    intent.putExtra("skuType", miSkuType);
                    startActivity(intent);
                    finish();
                } else {
                    // 구글 결제지원을 하지 않은 경우
                    AlertDialogManager.showAlertDialog(SelectPayTypeActivity.this, R.string.alert_need_google_play, R.string.alert_confirm
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the dialog's button closes the screen here; no payment screen
                            // is started.
                            finish();
                        }
                    });
                }
            } else if("● 문화상품권".equals(mAdapter.getItem(position)) || "● Culture".equals(mAdapter.getItem(position))){
                // Each method logs its own analytics name before launching.
                BaseApplication.sendAnalyticsWithActivityName("callCulture");
                Intent intent = new Intent(SelectPayTypeActivity.this, InappInicisActivity.class);
                intent.putExtra("SKU", arrSkuList[miSkuType]);
                intent.putExtra("type", "culture");
                intent.putExtra("userCode", strUserCode);
                // The three InappInicisActivity branches differ only in the analytics name and the
                // "type" extra.
                intent.putExtra("isExternalCall", false);
                startActivity(intent);
                finish();
            } else if("● 알리페이".equals(mAdapter.getItem(position)) || "● Alipay".equals(mAdapter.getItem(position))){
                BaseApplication.sendAnalyticsWithActivityName("callAlipay");
                Intent intent = new Intent(SelectPayTypeActivity.this, InappInicisActivity.class);
                intent.putExtra("SKU", arrSkuList[miSkuType]);
                intent.putExtra("type", "alipay");
                intent.putExtra("userCode", strUserCode);
                intent.putExtra("isExternalCall", false);
                startActivity(intent);
                finish();
            } else if("● 페이팔".equals(mAdapter.getItem(position)) || "● Paypal".equals(mAdapter.getItem(position))){
                BaseApplication.sendAnalyticsWithActivityName("callPaypal");
                Intent intent = new Intent(SelectPayTypeActivity.this, InappInicisActivity.class);
                intent.putExtra("SKU", arrSkuList[miSkuType]);
                intent.putExtra("type", "paypal");
                intent.putExtra("userCode", strUserCode);
                intent.putExtra("isExternalCall", false);
                startActivity(intent);
                finish();
            } else if("● 위챗".equals(mAdapter.getItem(position)) || "● Wechat".equals(mAdapter.getItem(position))){
                BaseApplication.sendAnalyticsWithActivityName("callWechat");
                String strUrlPrefix_dev = "http://payment.example/pg/payment.fmi?userId=";

                // User code and email are escaped with Uri.encode, so a code "a b" becomes
                // "a%20b"; the product type is an int and is appended as is.
                String url = strUrlPrefix_dev + Uri.encode(strUserCode) + "&email=" + Uri.encode(strEmailAddress) + "&productType=" + miSkuType;

                // ACTION_VIEW hands the URL to whichever app on the device handles it, outside
                // this app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();
            } else if("● 텐페이".equals(mAdapter.getItem(position)) || "● TenPay".equals(mAdapter.getItem(position))){
                BaseApplication.sendAnalyticsWithActivityName("callTenPay");
                String strUrlPrefix_dev = "http://payment.example/pg/payment.fmi?userId=";

                // Builds exactly the same URL as the other external branch; only the analytics
                // name differs between the two.
                String url = strUrlPrefix_dev + Uri.encode(strUserCode) + "&email=" + Uri.encode(strEmailAddress) + "&productType=" + miSkuType;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();
            }
        }
    };
}
