/*
 * Runs consumable in-app purchases through Google Play's billing service. startSetup must come
 * first: it binds the service, and only its onServiceConnected callback sets mSetupDone, which
 * every later call requires. Queries and consumes go to one single-thread executor.
 * launchPurchaseFlow stores a request code and listener that handleActivityResult later matches.
 * Every result reaches its listener through postToMain, which drops it once dispose has set
 * mDisposed. Each purchase, whether just bought or listed as owned, passes through verifyPurchase
 * before it is accepted.
 */
package com.alvenor.awards.charge.InappUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Google Play In-app Billing (version 3) helper for consumable in-app products.
 *
 * Binds Google Play's billing service, queries the items the user owns, starts the purchase flow,
 * reads its result (checking the purchase signature with the app's public key) and consumes
 * purchases. Queries and consumes run on a background thread; every listener is called on the main
 * thread, and never after {@link #dispose()}.
 *
 * A purchase or an owned item whose signature cannot be verified with the public key given to the
 * constructor is refused (an empty or invalid key refuses every purchase).
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Billing response codes of Google Play
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * The only item type the helper asks for or builds purchases with, and the only type consume
     * accepts.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Billing service and the keys of its bundles and intents
    private static final int API_VERSION = 3;
    private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Setting this package makes the bind intent explicit, so it reaches only Google Play's
     * billing service.
     */
    private static final String BILLING_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases pages its results. A non-empty token under this key means more items remain,
     * and queryPurchases calls again with it.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Used with the RSA public key built by KEY_FACTORY_ALGORITHM. Both must match how Google Play
     * signs purchase data.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts every listener call to the main thread, whichever thread produced the result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker, so queries and consumes run one at a time in the order they were
     * submitted. Its thread does not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IabHelper");
            t.setDaemon(true);
            return t;
        }
    });

    private boolean mDebugLog = false;
    /**
     * Volatile because these are read on the executor thread and the main-thread callbacks, and
     * written from binder callbacks and dispose.
     */
    private volatile boolean mSetupDone = false;
    private volatile boolean mDisposed = false;
    private volatile IInAppBillingService mService;
    /**
     * Non-null from the first startSetup onward, even if binding fails. A second startSetup
     * therefore always throws.
     */
    private ServiceConnection mServiceConn;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is pending. It is cleared when the result is handled,
     * when starting fails, or on dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        /**
         * The argument order here (purchase, result) is the reverse of
         * OnIabPurchaseFinishedListener's.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * @param ctx             context (kept; pass the application context)
     * @param base64PublicKey the app's licence public key (Base64 of an X.509 RSA key), used to
     *                        verify the signature of every purchase
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context when there is one, so the helper does not hold an
        // activity. Otherwise it falls back to ctx itself.
        mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app items (API version 3). The
     * listener gets the outcome; other calls are allowed only after a successful setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup counts as started once mServiceConn exists, even before the service connects.
        if (mSetupDone || mServiceConn != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is dropped. mSetupDone stays true, so later calls
                // pass checkSetupDone and then report SERVICE_UNAVAILABLE.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and its setup listener is
                // never called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                IInAppBillingService service = binder == null ? null : IInAppBillingService.Stub.asInterface(binder);
                mService = service;
                if (service == null) {
                    deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks whether API version 3 supports "inapp" items for this package. Any code
                    // other than 0, such as 3 (billing unavailable), fails setup with that code.
                    int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        deliverSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Set before the listener is posted, so the listener can call
                    // queryInventoryAsync or launchPurchaseFlow right away.
                    mSetupDone = true;
                    deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    deliverSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }
        };

        Intent serviceIntent = new Intent(BILLING_BIND_ACTION);
        serviceIntent.setPackage(BILLING_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when no service answers the intent. A SecurityException is
            // treated the same way.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to bind the billing service.", e);
            bound = false;
        }
        // When binding fails, onServiceConnected never runs, so the failure is reported here
        // instead.
        if (!bound) {
            deliverSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service. No listener is called after this, and the helper cannot be used
     * again.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Cleared first, so checkSetupDone rejects any call made while disposal is in progress.
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that was never
                // registered, as after a failed bind.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // The service was never bound.
                logDebug("Billing service was not bound.");
            }
        }
        // From here on, postToMain drops every result, including ones already posted but not yet
        // run.
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
        // Tasks already queued still run, but their results are dropped. New calls never reach the
        // executor because checkNotDisposed throws first.
        mExecutor.shutdown();
    }

    /**
     * Queries, on a background thread, the in-app items the user owns and has not consumed. Items
     * whose signature does not verify are left out and the result is then a failure
     * ({@link #IABHELPER_VERIFICATION_FAILED}).
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays the result only if queryInventory returns normally. Otherwise the
                // exception's result replaces it and inv stays null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // queryInventory throws for any non-OK code, including VERIFICATION_FAILED.
                    // The listener then gets a null inventory, not a partial one.
                    inv = queryInventory();
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult fResult = result;
                final Inventory fInv = inv;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        });
    }

    /**
     * Starts Google Play's purchase screen for an in-app item. Its result comes back through the
     * activity's onActivityResult, which must pass it to {@link #handleActivityResult}; the
     * listener then gets the purchase. When the purchase cannot be started, the listener gets the
     * failure.
     *
     * @param act         activity that starts the purchase screen and gets its result
     * @param sku         product id
     * @param requestCode request code of the activity result
     * @param listener    gets the outcome
     * @param extraData   developer payload, returned inside the purchase
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);

        // Read into a local because onServiceDisconnected may null mService at any moment.
        IInAppBillingService service = mService;
        if (service == null) {
            deliverPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
                    "Billing service disconnected."), null);
            return;
        }
        try {
            // extraData travels as the developer payload and comes back inside the purchase data.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
                deliverPurchase(listener, new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the billing response."), null);
                return;
            }
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Both are stored before the screen starts, because its result may arrive as soon as
            // the activity resumes. A second launch before that result overwrites the first
            // listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
            // Cleared so that no later activity result is matched to this failed launch.
            mPurchaseListener = null;
            deliverPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
            mPurchaseListener = null;
            deliverPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the activity result of the purchase screen started by {@link #launchPurchaseFlow}.
     *
     * @return true if the result was the purchase flow's (and was handled), false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity pass results with other request codes elsewhere. A
        // second result with the same code is also refused, since the listener is gone.
        if (mDisposed || requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Taken and cleared up front, so each launch delivers at most one purchase result.
        mPurchaseListener = null;

        // A cancelled screen is reported as IABHELPER_USER_CANCELLED, whatever the intent holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            deliverPurchase(listener, new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            Log.e(TAG, "Null data in IAB activity result.");
            deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE extra counts as OK, through responseCodeOf.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Example: RESULT_OK with response 0 takes this branch. RESULT_OK with 7 (already owned)
        // takes the next one, and any other activity result code takes the last.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null || dataSignature == null) {
                Log.e(TAG, "IAB returned null purchaseData or dataSignature");
                deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }

            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse purchase data.", e);
                deliverPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }

            // The purchase is parsed first so that the failure can name its SKU. It is handed to
            // the listener together with VERIFICATION_FAILED, so callers must check the result and
            // not just whether a purchase is present.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                deliverPurchase(listener, new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            logDebug("Purchase signature successfully verified.");
            deliverPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            // The billing code itself becomes the result code. Example: 7 gives IabResult(7,
            // "Problem purchasing item.").
            deliverPurchase(listener, new IabResult(responseCode, "Problem purchasing item."), null);
        } else {
            Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
            // This covers activity result codes other than OK and CANCELED. The billing code only
            // goes to the log.
            deliverPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Consumes a purchase on a background thread, so that the item can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Any failure inside consume, including a disconnected service, arrives as an
                    // IabException with its own result code.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult fResult = result;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onConsumeFinished(purchase, fResult);
                    }
                });
            }
        });
    }

    /** Returns a description of a response code, for messages and logs. */
    public static String getResponseDesc(int code) {
        // Every constant above has a text here. Any other code falls to the default; for example,
        // -1009 gives "-1009:Unknown".
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
            case IABHELPER_INVALID_CONSUMPTION: return "-1010:Invalid consumption attempt";
            default: return code + ":Unknown";
        }
    }

    // region internals

    private Inventory queryInventory() throws IabException {
        Inventory inv = new Inventory();
        try {
            // queryPurchases fills inv directly. A non-OK code here throws away whatever it had
            // already added.
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /** Adds the owned in-app items with a valid signature to inv; returns a response code. */
    private int queryPurchases(Inventory inv) throws JSONException, RemoteException, IabException {
        // An IabException from here passes through both catch clauses below and reaches
        // queryInventoryAsync unchanged, as SERVICE_UNAVAILABLE.
        IInAppBillingService service = requireService();
        boolean verificationFailed = false;
        String continueToken = null;
        // The first request sends a null token, and each following request sends the token from
        // the previous page.
        do {
            logDebug("Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                // Items added from earlier pages stay in inv, but the caller discards inv on any
                // non-OK code.
                return response;
            }
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are paired index by index, so their lengths must match. Example: 3
            // data entries with 2 signatures fail with BAD_RESPONSE.
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                Log.e(TAG, "Purchase data and signature lists of getPurchases() don't match.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Verification runs before parsing, so unverified data is never parsed. A parse
                // error in verified data throws JSONException, and queryInventory reports it as
                // BAD_RESPONSE for the whole query.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    // An item with no token is only logged and still added. consume will later
                    // refuse it with MISSING_TOKEN.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        Log.w(TAG, "BUG: empty/null token! Purchase data: " + purchaseData);
                    }
                    inv.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED. Not adding item.");
                    // The loop goes on, so the other items are still collected. The failure only
                    // changes the code returned at the end.
                    verificationFailed = true;
                }
            }
            // The loop ends when this key is absent or empty.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // Any single unverified item turns the whole query into VERIFICATION_FAILED.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private void consume(Purchase itemInfo) throws IabException {
        // Checked before the token and the service, so a wrong type fails with INVALID_CONSUMPTION
        // even while disconnected.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType())) {
            throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        }
        String token = itemInfo.getToken();
        String sku = itemInfo.getSku();
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
        }
        IInAppBillingService service = requireService();
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            // The consume request identifies the purchase only by its token. Any non-zero code,
            // such as 8 (not owned), becomes the IabException's code.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
                throw new IabException(response, "Error consuming sku " + sku);
            }
            logDebug("Successfully consumed sku: " + sku);
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /**
     * Checks a purchase's signature: SHA1withRSA over the purchase data, with the X.509 RSA public
     * key given in Base64. Anything missing or malformed (key, data or signature) fails the check.
     */
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty key, data or signature fails the check without any key parsing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Bad Base64 in the key or the signature throws IllegalArgumentException, which is
            // caught below and treated as a failed check.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The signature covers the UTF-8 bytes of the purchase data exactly as received, so
            // the string must not be re-encoded or reformatted before this call.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            // Bad Base64, a key that is not an RSA public key, a malformed signature, ...
            Log.e(TAG, "Purchase verification failed: " + e);
            // Any exception fails the check; none reaches the caller.
            return false;
        }
    }

    private IInAppBillingService requireService() throws IabException {
        // Read once into a local, so a disconnect cannot change the value between the null check
        // and its use.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service disconnected.");
        }
        return service;
    }

    private static int getResponseCodeFromBundle(Bundle b) {
        if (b == null) {
            Log.e(TAG, "Null bundle from the billing service.");
            // A missing bundle counts as a bad response, unlike a missing code inside a bundle,
            // which counts as OK.
            return IABHELPER_BAD_RESPONSE;
        }
        return responseCodeOf(b.get(RESPONSE_CODE));
    }

    private static int getResponseCodeFromIntent(Intent i) {
        // An intent without extras is treated like a missing code, which means OK.
        return responseCodeOf(i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE));
    }

    /**
     * Accepts a boxed Integer, or a Long narrowed to int. Example: 7L gives 7, while a String
     * value gives BAD_RESPONSE.
     */
    private static int responseCodeOf(Object o) {
        if (o == null) {
            // Google Play may leave the response code out when it is OK.
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void deliverSetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // A null listener means the result is simply not reported.
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    private void deliverPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** Runs r on the main thread, unless the helper has been disposed of by then. */
    private void postToMain(final Runnable r) {
        // mDisposed is checked when the posted task runs, not when it is posted. A result posted
        // just before dispose is therefore still dropped.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        // Only whether setup succeeded is checked here. A later disconnect does not make this
        // throw.
        if (!mSetupDone) {
            Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    // endregion
}
