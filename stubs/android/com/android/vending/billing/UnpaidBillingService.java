/*
 * Stand-in for Google Play's billing service, which does not exist here (see
 * IInAppBillingService). The host binds it for the billing intent (ACTION_BIND, package
 * "com.android.vending") so that the app's IabHelper talks to it in this process. It answers as
 * Play does for a user who buys nothing: billing is supported, nothing is owned, and every purchase
 * flow ends without a purchase: the buy intent opens UnpaidPurchaseActivity, which answers
 * RESULT_CANCELED, so IabHelper ends on its user-cancelled path. Nothing here switches to paid;
 * a test may make its own paid subclass.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	/** The intent IabHelper binds Google Play's billing service with (package "com.android.vending"). */
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String VENDING_PACKAGE = "com.android.vending";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final int MIN_API_VERSION = 3;

	protected final Context context;

	public UnpaidBillingService(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return checkRequest(apiVersion, packageName, type);
	}

	/** No product catalogue is known here, so the details list is empty. */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		int check = checkRequest(apiVersion, packageName, type);
		if (check != BILLING_RESPONSE_RESULT_OK) {
			return responseBundle(check);
		}
		if (skusBundle == null || skusBundle.getStringArrayList(ITEM_ID_LIST) == null) {
			return responseBundle(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
		}
		Bundle bundle = responseBundle(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList(DETAILS_LIST, new ArrayList<String>());
		return bundle;
	}

	/** A buy intent whose purchase screen declines at once (see UnpaidPurchaseActivity). */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int check = checkRequest(apiVersion, packageName, type);
		if (check != BILLING_RESPONSE_RESULT_OK) {
			return responseBundle(check);
		}
		if (sku == null || sku.isEmpty()) {
			return responseBundle(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
		}
		Intent intent = new Intent(context, UnpaidPurchaseActivity.class);
		intent.putExtra(UnpaidPurchaseActivity.EXTRA_SKU, sku);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		Bundle bundle = responseBundle(BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, intent, flags));
		return bundle;
	}

	/** Nothing is owned: empty lists and no continuation token. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		int check = checkRequest(apiVersion, packageName, type);
		if (check != BILLING_RESPONSE_RESULT_OK) {
			return responseBundle(check);
		}
		Bundle bundle = responseBundle(BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
		bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
		return bundle;
	}

	/** Nothing is owned, so nothing can be consumed. */
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int check = checkRequest(apiVersion, packageName, ITEM_TYPE_INAPP);
		if (check != BILLING_RESPONSE_RESULT_OK) {
			return check;
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	protected int checkRequest(int apiVersion, String packageName, String type) {
		if (!isOwnPackage(packageName)) {
			return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
		}
		if (apiVersion < MIN_API_VERSION || !isKnownType(type)) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	protected static Bundle responseBundle(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, responseCode);
		return bundle;
	}

	private boolean isOwnPackage(String packageName) {
		return context.getPackageName().equals(packageName);
	}

	private static boolean isKnownType(String type) {
		return ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type);
	}
}
