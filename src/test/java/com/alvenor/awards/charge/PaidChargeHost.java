package com.alvenor.awards.charge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.alvenor.awards.Host;
import com.android.vending.billing.UnpaidBillingService;
import com.android.vending.billing.UnpaidPurchaseActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The device's part in the paid charge tests: Google Play's billing service and purchase screen (Play services: ChargeTab). */
final class PaidChargeHost {
    private PaidChargeHost() {
    }

    /** Registers Google Play's billing service (the stand-in, or a test's paid one) for the app's bind intent. */
    static <T extends UnpaidBillingService> T registerBilling(T service) {
        Intent bind = new Intent(UnpaidBillingService.ACTION_BIND).setPackage(UnpaidBillingService.VENDING_PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(UnpaidBillingService.VENDING_PACKAGE, "InAppBillingService"), service);
        return service;
    }

    /**
     * Plays Google Play's purchase screen that the app opened with its buy intent and hands its answer back to the
     * activity, as Android does: the stand-in's screen for an unpaid user, the paid answer for a paying one.
     */
    static void answerPurchaseScreen(InappGoogleActivity activity, UnpaidBillingService billing) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Activity screen = Host.nextStarted(UnpaidPurchaseActivity.class);
        int result = shadowOf(screen).getResultCode();
        Intent data = shadowOf(screen).getResultIntent();
        if (billing instanceof PaidBillingService) {
            result = Activity.RESULT_OK;
            data = ((PaidBillingService) billing).purchased();
        }
        activity.onActivityResult(request.requestCode, result, data);
        Host.waitUntil("purchase result", () -> true);
    }

    /**
     * Google Play for a user who pays (only tests set billing to paid): the purchase screen answers with the bought
     * item, and owned items may be listed. Play signs them with its key, which the app does not hold.
     */
    static final class PaidBillingService extends UnpaidBillingService {
        String sku;
        String payload;
        boolean owns;

        PaidBillingService(Context context) {
            super(context);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (owns) {
                owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST).add("awards_point_01");
                owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST).add(purchaseData("awards_point_01", "").toString());
                owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST).add("UGxheSdzIHNpZ25hdHVyZQ==");
            }
            return owned;
        }

        Intent purchased() {
            return new Intent().putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, payload).toString())
                    .putExtra("INAPP_DATA_SIGNATURE", "UGxheSdzIHNpZ25hdHVyZQ==");
        }

        private JSONObject purchaseData(String sku, String payload) {
            try {
                return new JSONObject().put("orderId", "GPA.3301-0001").put("packageName", context.getPackageName())
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", payload).put("purchaseToken", "token-3301");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A WebView that notes the form it was asked to POST (Robolectric's WebView loads nothing and keeps no POST). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedForm;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedForm = new String(postData);
        }

        static PostingWebView of(WebView webView) {
            return (PostingWebView) Shadow.extract(webView);
        }
    }
}
