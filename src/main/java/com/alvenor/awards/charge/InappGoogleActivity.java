/*
 * Runs one purchase of a consumable product through Google Play in-app billing using IabHelper.
 * onCreate picks the SKU, logs a "click" record to Firestore and starts helper setup. Each
 * listener starts the next step: setup, inventory query, then either consumption of an
 * already-owned purchase or buy(). A finished purchase is checked against the payload saved in
 * preferences, recorded in InAppListDB, consumed and sent to the server with HttpApi.purchase. The
 * server response marks the local row processed, and failures and cancels are logged to Firestore
 * under one shared processId.
 */
package com.alvenor.awards.charge;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.charge.InappUtils.IabHelper;
import com.alvenor.awards.charge.InappUtils.IabResult;
import com.alvenor.awards.charge.InappUtils.Inventory;
import com.alvenor.awards.charge.InappUtils.Purchase;
import com.alvenor.awards.db.InAppListDB;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Google 인앱결제
 */

public class InappGoogleActivity  extends BaseActivity {

    /**
     * Key of the int extra that indexes R.array.key_payment_sku_product_id; when it is missing,
     * position 0 is used.
     */
    public static final String INTENT_EXTRA_SKU_TYPE = "skuType";
    private IabHelper mHelper = null;
    /**
     * Starts true and is set to false only in buy(). After a purchase is reported, true means this
     * run began by consuming a purchase that was already owned, so the success dialog goes on to
     * buy(); false means the activity finishes.
     */
    private boolean isItemInInventory = true;
    private int miSkuPosition = 0;
    private String sSkuProductId = null;
    private String[] ArraySKUProductId = null;
    private SharedPreferences mPref;
    private static final int GOOGLE_INAPP_REQUEST_CODE = 9088;
    private static final String TAG = "InappGoogleActivity";
    /**
     * The purchase last sent to the server, set in connectPurchaseInapp before the request, so
     * both response listeners can mark its order id as processed.
     */
    private Purchase mPurchase = null;
    private InAppListDB inAppDB = null;
    /**
     * User code followed by the 14-digit UTC timestamp from getDate(), taken once here so that
     * every Firestore record of this run carries the same value.
     */
    private String mProcessId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.sendAnalyticsWithActivityName(TAG);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        miSkuPosition = intent.getIntExtra(INTENT_EXTRA_SKU_TYPE, 0);
        ArraySKUProductId = getResources().getStringArray(R.array.key_payment_sku_product_id);
        // The extra must be a valid index into the array, or this lookup throws
        // ArrayIndexOutOfBoundsException.
        sSkuProductId = ArraySKUProductId[miSkuPosition];
        Log.d(TAG, "sku product id : " +  sSkuProductId);
        mProcessId = mPref.getString("com.alvenor.awards.UserCode", "") + getDate();
        // Logged before billing setup, so a record exists even when setup fails.
        writeFireStoreByClick();
        isItemInInventory = true;
        inAppDB = new InAppListDB(this);

        String base64EncodedPublicKey = getString(R.string.key_google_base64_encoded_public);
        mHelper = new IabHelper(getApplicationContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);
        // Returns at once; the flow continues in mIabSetupFinishedListener.
        mHelper.startSetup(mIabSetupFinishedListener);
    }

    @Override
    public void onDestroy() {
        // Each billing listener returns early when mHelper is null, so callbacks that arrive after
        // destruction do nothing.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

    IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "Setup finished.");

            if (!result.isSuccess()) {
                // complain() logs the error and shows an alert whose button finishes the activity.
                complain(getString(R.string.alert_inapp_problem_setting_inapp_billing, result));
                return;
            }
            if (mHelper == null) return;
            Log.d(TAG, "Setup successful. Querying inventory.");
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    };

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain(getString(R.string.alert_inapp_failed_query_inventory, result));
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            // An owned purchase of this SKU is still unconsumed, so it is consumed and reported
            // before a new one can be bought; otherwise buy() starts straight away.
            Purchase premiumPurchase = inventory.getPurchase(sSkuProductId);
            Log.d(TAG, "owned purchase : " + premiumPurchase);
            if (premiumPurchase != null) {
                Log.d(TAG, "We have product. Consuming it.");
                mHelper.consumeAsync(inventory.getPurchase(sSkuProductId), mConsumeFinishedListener);
                return;
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            buy();
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;

            if (result.isFailure()) {
                // -1005: purchase cancelled by the user
                if (result.getResponse() == -1005) {
                    complainByUserCancel();
                }else {
                    complain(getString(R.string.alert_inapp_error_purchasing, result));
                }
                return;
            }

            // The payload must match the one buy() stored, or the purchase is treated as an error
            // and is not consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain(getString(R.string.alert_inapp_error_authenticity_verification_failed));
                return;
            }

            Log.d(TAG, "Purchase successful.");
            Log.d(TAG, "sku : " + sSkuProductId + ", receive sku : " + purchase.getSku());
            // Only a purchase of the SKU chosen in onCreate is recorded and consumed.
            if (purchase.getSku().equals(sSkuProductId)) {

                Log.d(TAG, "Purchase is product. Starting product consumption.");

                String userCode = PreferenceManager.getDefaultSharedPreferences(InappGoogleActivity.this).
                        getString("com.alvenor.awards.UserCode", "");
                // The order is stored locally before consumption, so it stays recorded even if
                // consumption or the server call fails; the server listeners later mark it
                // processed.
                if(inAppDB != null) {
                    inAppDB.insert(userCode, purchase.getOrderId(), purchase.getSku(), purchase.getToken());
                }

                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }else {
                complain(getString(R.string.alert_different_product_id));
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) return;

            // 8: item not owned, still reported to the server
            if (result.isSuccess() || result.getResponse() == 8) {
                connectPurchaseInapp(purchase);
            } else {
                complain(getString(R.string.alert_inapp_error_while_consuming, result));
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    public void buy() {
        Log.d(TAG, "Buy.");
        Log.d(TAG, "Launching purchase flow for product.");
        // A fresh UUID is made on every call and overwrites the stored one. Its key ends in the
        // SKU position, so for position 2 the key is "com.alvenor.awards.PaymentPayLoad2", the
        // same key that verifyDeveloperPayload reads.
        String payload = UUID.randomUUID().toString();
        isItemInInventory = false;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("com.alvenor.awards.PaymentPayLoad" + miSkuPosition, payload);
        editor.apply();
        // The result arrives through onActivityResult, which hands it to mHelper and so to
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(this, sSkuProductId, 9088, mPurchaseFinishedListener, payload);
    }

    // 구입과정에서 필요한 정보 다시 확인, 로컬에 저장된 값과 비교
    boolean verifyDeveloperPayload(Purchase p) {
        // Returns true only when the purchase's developer payload equals the value stored for this
        // SKU position; a null payload never matches.
        String payload = p.getDeveloperPayload();
        String storePayload = mPref.getString("com.alvenor.awards.PaymentPayLoad" + miSkuPosition, "");
        Log.d(TAG, "verifyDeveloperPayload - stored payload : " + storePayload + ", own payload: " + payload);
        return storePayload.equals(payload);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // handleActivityResult returns true when the result belongs to the billing flow; any other
        // result goes to the base class.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * A user cancel is logged and closes the activity without showing a dialog.
     */
    public void complainByUserCancel() {
        Log.e(TAG, "**** Pay Error: " + "User Cancel");
        writeFireStoreByCancel("User Cancel");
        finish();
    }

    public void complain(String esStr) {
        Log.e(TAG, "**** Pay Error: " + esStr);
        writeFireStoreByCancel(esStr);
        alert("Error: " + esStr);
    }

    public void alert(String esStr) {
        AlertDialogManager.showAlertDialog(this, esStr, AlertDialogListener.finishClickListener(this));
    }

    /**
     * Handles OK on the server's success message: it buys again when the run began with an owned
     * purchase, and finishes otherwise.
     */
    private DialogInterface.OnClickListener mSuccessClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (isItemInInventory) {
                buy();
            }else {
                finish();
            }
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponsePurchaseOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if(inAppDB != null) {
                    // The row is marked processed before the response is parsed, so it stays
                    // marked even if "data" or "message" is missing and the unknown-error dialog
                    // is shown.
                    inAppDB.updateIsProcessed(mPurchase.getOrderId());
                }

                JSONObject data = response.getJSONObject("data");
                String message = data.getString("message");
                AlertDialogManager.showAlertDialog(InappGoogleActivity.this, message, mSuccessClickListener);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(InappGoogleActivity.this, e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mResponsePurchaseErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject result) {
            try {
                String errorMessage = result.getString("message");
                // An "orderid_exists" error means the server already has this order, so it is
                // handled like a success: the row is marked processed and the flow goes on the
                // same way as mSuccessClickListener.
                if (errorMessage != null && errorMessage.contains("orderid_exists")) {
                    if(inAppDB != null) {
                        inAppDB.updateIsProcessed(mPurchase.getOrderId());
                    }

                    if(isItemInInventory) {
                        buy();
                    }else {
                        finish();
                    }

                }else {
                    // Any other server error is logged to Firestore, and its alert finishes the
                    // activity.
                    writeFireStoreByCancel(errorMessage);
                    AlertDialogManager.showAlertDialog(InappGoogleActivity.this, errorMessage,
                            AlertDialogListener.finishClickListener(InappGoogleActivity.this));
                }
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(InappGoogleActivity.this, e);
            }
        }
    };

    /**
     * Formats the current time in UTC as yyyyMMddHHmmss, which gives 14 digits.
     */
    private String getDate() {
        final Date NOW = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(NOW);
    }

    private void writeFireStoreByClick(){
        writeFireStore("click", "", "", "");
    }

    private void writeFireStoreByCancel(String esStr){
        writeFireStore("cancel", "", "", esStr);
    }

    private void writeFireStoreByPurchase(String orderId, String token){
        writeFireStore("purchase", orderId, token, "");
    }

    /**
     * Each call adds a new auto-id document to the AndroidInappLog collection. Fields that don't
     * apply are empty strings, and the outcome is only logged, so the payment flow never waits on
     * it.
     */
    private void writeFireStore(String processName, String orderId, String token, String errMessage){
        Map<String, Object> userData = new HashMap<>();
        userData.put("processId", mProcessId);
        userData.put("userCode", mPref.getString("com.alvenor.awards.UserCode", ""));
        userData.put("email", mPref.getString("com.alvenor.awards.UserEmailAddress", ""));
        userData.put("os", "android");
        userData.put("osVersion", Build.VERSION.RELEASE);
        userData.put("model", Build.MODEL);
        userData.put("state", processName);
        userData.put("productId", sSkuProductId);
        userData.put("transactionId", orderId);
        userData.put("receipt", token);
        userData.put("errMessage", errMessage);
        userData.put("createDate", getDate());

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("AndroidInappLog")
                .add(userData)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        Log.d(TAG, "success firestore InappLog collection");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error firestore InappLog collection : ", e);
                    }
                });
    }

    private void connectPurchaseInapp(Purchase purchase){
        Log.d(TAG, "orderId : " + purchase.getOrderId() + ", sku : " + purchase.getSku() + ", token : " + purchase.getToken());
        writeFireStoreByPurchase(purchase.getOrderId(), purchase.getToken());
        // Stored before the request so both response listeners can read its order id.
        mPurchase = purchase;
        HttpApi.purchase(InappGoogleActivity.this, purchase.getOrderId(), purchase.getSku(), purchase.getToken(),
                mResponsePurchaseOkConnectListener, mResponsePurchaseErrorConnectListener);
    }
}
