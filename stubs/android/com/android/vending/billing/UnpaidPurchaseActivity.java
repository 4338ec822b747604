/*
 * Stand-in for Google Play's purchase screen (see UnpaidBillingService for why Play's billing
 * stands in). UnpaidBillingService's buy intent opens it; it shows nothing and answers at once as a
 * user who does not buy: RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled), so IabHelper ends
 * its purchase flow on the user-cancelled path. It needs a manifest entry (not exported).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UnpaidPurchaseActivity extends Activity {

	/** The SKU the purchase was asked for. */
	public static final String EXTRA_SKU = "com.android.vending.billing.SKU";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = new Intent();
		answer.putExtra(UnpaidBillingService.RESPONSE_CODE, UnpaidBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
		setResult(RESULT_CANCELED, answer);
		finish();
	}
}
