/*
 * Connects the Tapjoy SDK when needed, then requests and shows one placement for the stored user
 * code, taking the placement name from the fragment arguments. onActivityCreated either calls
 * connect, whose success callback goes on to callShowOffers, or, when a connection already exists,
 * calls callShowOffers directly. callShowOffers checks the user code, creates the placement and
 * requests its content, and the placement listener shows that content once it is ready. A bad user
 * code, a failed connection or request, no content, or the user dismissing the content each end in
 * finish, which asks a ChargeFreeFragment parent to remove this fragment. The loading dialog is
 * shown while connecting or requesting and is hidden by the callbacks.
 */
package com.alvenor.awards.charge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseApplication;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.LoadingDialog;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class AdsTapjoyFragment extends Fragment {
    private static final String TAG = "AdsTapjoyFragment";


    /**
     * Set by callShowOffers and shown by onContentReady. It stays null until a request has been
     * made.
     */
    private TJPlacement offerwallPlacement;
    /**
     * Placement names that callers can pass to newInstance; the fragment itself only uses the name
     * stored in its arguments.
     */
    public static final String TAPJOY_PLACEMENT_NAME_OFFERWALL = "ShowRewardAndroid";
    public static final String TAPJOY_PLACEMENT_NAME_VIDEO = "ShowVideoAndroid";
    /**
     * Read from the arguments in onActivityCreated and used to create the placement. It stays null
     * when no arguments were set.
     */
    protected String msPlacementName;
    private static final String ARGS_PLACEMENT_NAME = "placementName";

    public AdsTapjoyFragment () {
    }

    public static AdsTapjoyFragment newInstance (String placementName) {
        AdsTapjoyFragment result = new AdsTapjoyFragment ();
        // Kept in the arguments, so a fragment the system recreates still has it.
        Bundle args = new Bundle ();
        args.putString (ARGS_PLACEMENT_NAME, placementName);
        result.setArguments (args);
        return result;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);

        if (getActivity () == null || !isAdded ()) return;

        if (getArguments () != null) msPlacementName = getArguments ().getString (ARGS_PLACEMENT_NAME);

        //Analytics send.
        BaseApplication.sendAnalyticsWithActivityName (TAG);

        // Connecting is asynchronous, so the dialog stays up until mTJConnectListener hides it.
        // When the SDK is already connected, the placement is requested at once in the else
        // branch.
        if (!Tapjoy.isConnected ()) {
            LoadingDialog.getInstance (getActivity ()).show ();

            Hashtable<String, String> connectFlags = new Hashtable<String, String> ();

            // The option value is the string "false", because the flags table maps strings to
            // strings.
            connectFlags.put ("TJC_OPTION_ENABLE_LOGGING", "false");

            Tapjoy.setGcmSender (getString (R.string.key_google_cloud_message));
            Tapjoy.setDebugEnabled (false);

            Tapjoy.connect (getActivity (), getString (R.string.key_tapjoy),
                    connectFlags, mTJConnectListener);


        } else {
            // Binds the SDK to this fragment's current activity, because the existing connection
            // may have been made from another one. The listener, released at onDestroy, is set again.
            Tapjoy.setActivity (getActivity ());
            Tapjoy.setEarnedCurrencyListener (mTJEarnedCurrencyListener);

            callShowOffers ();
        }
    }


    @Override
    public void onStart () {
        super.onStart ();

        // Forwards the fragment's start to the SDK together with the host activity.
        Tapjoy.onActivityStart (getActivity ());
    }

    @Override
    public void onStop () {
        // Reported before super.onStop, while the fragment is still attached and getActivity still
        // returns the host.
        Tapjoy.onActivityStop (getActivity ());

        super.onStop ();
    }


    private void callShowOffers () {
        try {
            if (getActivity () == null || !isAdded ())
                return;

            // Shown again here because the connect path hides the dialog just before calling this
            // method. The placement callbacks hide it once content is ready, shown or unavailable.
            LoadingDialog.getInstance (getActivity ()).show ();

            // IF User not login >> finish & alert
            if (Tapjoy.isConnected ()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

                String value = prefs.getString ("com.alvenor.awards.UserCode", "");
                // The code must be non-empty and exactly as long as the user_code_length resource,
                // or a toast asks for user information and the fragment is removed. The same check
                // runs in onConnectSuccess, but the already-connected path reaches only this one.
                if ("".equals (value) || value.length () != getResources ().getInteger (R.integer.user_code_length)) {
                    LoadingDialog.getInstance (getActivity ()).hide ();
                    AlertDialogManager.showToast (
                            getActivity (),
                            R.string.alert_need_user_info);
                    finish ();
                    return;
                }
                Tapjoy.setUserID (value);
                Tapjoy.setUserLevel (1);

                // The placement is built from the name in the arguments, and requestContent
                // reports back through mTJPlacementListener.
                offerwallPlacement = Tapjoy.getPlacement (msPlacementName, mTJPlacementListener);
                offerwallPlacement.setVideoListener (mTJPlacementVideoListener);
                offerwallPlacement.requestContent ();
            }
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    @SuppressWarnings("ConstantConditions")
    TJConnectListener mTJConnectListener = new TJConnectListener () {
        @Override
        public void onConnectSuccess () {
            Log.d (TAG, "onConnectSuccess");

            // Guards callbacks that arrive after the fragment has left its activity, when
            // getActivity would return null.
            if (getActivity () == null || !isAdded ())
                return;

            // IF User not login >> finish & alert
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());
            String value = prefs.getString ("com.alvenor.awards.UserCode", "");
            if ("".equals (value) || value.length () != getResources ().getInteger (R.integer.user_code_length)) {
                LoadingDialog.getInstance (getActivity ()).hide ();
                AlertDialogManager.showToast (
                        getActivity (),
                        R.string.alert_need_user_info);
                finish ();
                return;
            }

            // The user ID is set here and again in callShowOffers, which repeats the same code
            // check.
            Tapjoy.setUserID (value);


            // Binds the SDK to the current activity before the placement is requested.
            Tapjoy.setActivity (getActivity ());

            LoadingDialog.getInstance (getActivity ()).hide ();


            Tapjoy.setEarnedCurrencyListener (mTJEarnedCurrencyListener);

            callShowOffers ();

        }

        @Override
        public void onConnectFailure () {
            Log.d (TAG, "onConnectFailure");

            if (getActivity () == null || !isAdded ())
                return;

            LoadingDialog.getInstance (getActivity ()).hide ();

            // A failed connection removes the fragment without any message to the user.
            finish ();

        }
    };


    TJPlacementListener mTJPlacementListener = new TJPlacementListener () {
        // Requests
        @Override
        public void onRequestSuccess (TJPlacement placement) {
            Log.d (TAG, "onRequestSuccess for placement " + placement.getName ());

            // If there is no content available for Offerwall it is impossible to display. Notify the user.
            if (getActivity () == null || !isAdded ())
                return;

            // A successful request can still have nothing to show, and only that case is handled
            // here; available content waits for onContentReady.
            if (!placement.isContentAvailable ()) {
                Log.d (TAG, "No Offerwall content available");

                // Posted to the UI thread so that the dialog, the toast and the fragment removal
                // run there, whatever thread delivered the callback.
                getActivity ().runOnUiThread (new Runnable () {
                    @Override
                    public void run () {
                        LoadingDialog.getInstance (getActivity ()).hide ();

                        AlertDialogManager.showToast (getActivity (), R.string.alert_error_no_ad_to_show);
                        finish ();

                    }
                });
            }
        }

        @Override
        public void onRequestFailure (TJPlacement placement, TJError error) {
            Log.d (TAG, "Offerwall error: " + error.message);

            if (getActivity () == null || !isAdded ())
                return;

            // The fragment is removed with a toast, so the user can tap the button again.
            LoadingDialog.getInstance (getActivity ()).hide ();
            AlertDialogManager.showToast (getActivity (), R.string.alert_error_unknown_error_occurred);
            finish ();
        }

        // Content
        @Override
        public void onContentReady (TJPlacement placement) {
            Log.d (TAG, "onContentReady for placement " + placement.getName ());

            if (getActivity () == null || !isAdded ())
                return;

            // The dialog is hidden before showing, so it does not stay over the content.
            LoadingDialog.getInstance (getActivity ()).hide ();
            // If contentReady and is the Offerwall placement then display.
            if (offerwallPlacement != null && offerwallPlacement.isContentReady ()) {
                offerwallPlacement.showContent();
            }

        }

        @Override
        public void onContentShow (TJPlacement placement) {
            Log.d (TAG, "onContentShow for placement " + placement.getName ());

            if (getActivity () == null || !isAdded ())
                return;

            // Hides the dialog again in case it is still up when the content appears.
            LoadingDialog.getInstance (getActivity ()).hide ();

        }

        @Override
        public void onContentDismiss (TJPlacement placement) {
            Log.d (TAG, "onContentDismiss for placement " + placement.getName ());

            if (getActivity () == null || !isAdded ())
                return;

            // Closing the shown content ends this screen through finish.
            finish ();

        }


        // Purchase and reward requests coming from the content are ignored.
        @Override
        public void onPurchaseRequest (TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest (TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

    };
    TJPlacementVideoListener mTJPlacementVideoListener = new TJPlacementVideoListener () {
        @Override
        public void onVideoStart (TJPlacement placement) {
            Log.d (TAG, "Video has started has started for: " + placement.getName ());
        }

        @Override
        public void onVideoError (TJPlacement placement, String message) {
            Log.d (TAG, "Video error: " + message + " for " + placement.getName ());

            if (getActivity () == null || !isAdded ())
                return;

            // A video error only hides the dialog and does not call finish.
            LoadingDialog.getInstance (getActivity ()).hide ();
        }

        @Override
        public void onVideoComplete (TJPlacement placement) {
            Log.d (TAG, "Video has completed for: " + placement.getName ());
            // Asks for the balance after a video; the answer only reaches the log through
            // mTJGetCurrencyBalanceListener.
            Tapjoy.getCurrencyBalance(mTJGetCurrencyBalanceListener);
        }
    };

    TJEarnedCurrencyListener mTJEarnedCurrencyListener = new TJEarnedCurrencyListener () {

        @Override
        public void onEarnedCurrency (String currencyName, int amount) {
            // Earned currency is only logged, and nothing in this class credits it.
            Log.d (TAG, "You've just earned " + amount + " " + currencyName);
        }

    };

    TJGetCurrencyBalanceListener mTJGetCurrencyBalanceListener = new TJGetCurrencyBalanceListener () {
        @Override
        public void onGetCurrencyBalanceResponse (String currencyName, int balance) {
            Log.d (TAG, "onGetCurrencyBalanceResponse currencyName: " + currencyName + ", balance: " + balance);
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure (final String error) {
            Log.d (TAG, "onGetCurrencyBalanceResponseFailure currencyName: " + error);
        }
    };

    @Override
    public void onDestroy () {
        // The SDK keeps its listener globally, so it lets go of this fragment here.
        Tapjoy.setEarnedCurrencyListener (null);
        super.onDestroy ();
    }

    /**
     * Does nothing when the parent is not a ChargeFreeFragment.
     */
    private void finish () {
        if (getParentFragment () instanceof ChargeFreeFragment) {
            ((ChargeFreeFragment) getParentFragment ()).removeTapjoyFragment ();
        }
    }
}
