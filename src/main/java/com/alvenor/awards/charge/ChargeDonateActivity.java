/*
 * Lets the user give points to another user. It shows the current balance in an embedded
 * MyPointInfoFragment, takes a recipient code and an amount, validates them, asks for confirmation
 * and then posts the donation. The balance is fetched again on every resume and after each
 * successful donation, so the display follows the server. The two input values are kept in fields
 * between the button press and the dialog's confirm callback.
 */
package com.alvenor.awards.charge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.DefaultHttpApi;
import com.alvenor.awards.tools.HttpApi;
import com.alvenor.awards.utils.StringUtil;

import java.math.BigInteger;

import org.json.JSONObject;

public class ChargeDonateActivity extends BaseActivity {
    private static final String TAG = "ChargeDonateActivity";


    private MyPointInfoFragment mfragMyPointInfo;
    private EditText medtRecipientUserCode, medtPoint;
    /**
     * Hold the validated input until the confirm button of the dialog sends it.
     */
    private String msUserCode, msPoint;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_charge_donate);

        //setup top bar menu
        setTopBar (getString (R.string.title_donate),
                ICON_TYPE.BACK,
                ICON_TYPE.NONE);

        mfragMyPointInfo = (MyPointInfoFragment) getSupportFragmentManager ()
                .findFragmentById (R.id.fragMyPointInfo);
        // Placeholder values, shown until the first balance response from connectMe arrives.
        mfragMyPointInfo.setValue ("0", "0");


        medtRecipientUserCode = findViewById (R.id.edtRecipientUserCode);


        medtPoint = findViewById (R.id.edtPoint);


        findViewById (R.id.btnDonatePoint).setOnClickListener (mClickListener);
    }

    @Override
    public void onResume() {
        super.onResume ();

        // Runs on every resume, the first one included, so the balance is refreshed whenever the
        // screen comes back.
        connectMe ();
    }


    private View.OnClickListener mClickListener = new View.OnClickListener () {

        @Override
        public void onClick(View v) {

            if (v.getId () == R.id.btnDonatePoint) {
                msUserCode = medtRecipientUserCode.getText ().toString ();
                msPoint = medtPoint.getText ().toString ();
                // Invalid input shows a dialog inside validData and stops here, before any request
                // is made.
                if (!validData (msUserCode, msPoint)) return;

                // Strips leading zeros, so "0050" becomes "50". validData has already limited the
                // value to the int range, so parsing cannot fail. The field is updated so it shows
                // exactly the amount named in the dialog and sent.
                msPoint = Integer.toString (Integer.parseInt (msPoint));
                medtPoint.setText (msPoint);

                // Nothing is sent unless the user confirms; the cancel button has no listener.
                AlertDialogManager.showAlertDialog (ChargeDonateActivity.this,
                        getString (R.string.alert_question_donate_point, msUserCode, msPoint),
                        getString (R.string.alert_confirm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //connect http
                                connectDonatePoint (msUserCode, msPoint);
                            }

                        },
                        getString (R.string.alert_cancel),
                        null);

            }
        }
    };


    private boolean validData(String paramUserCode, String paramPoint) {

        // The recipient code must be exactly as long as the user_code_length resource, so an empty
        // field fails here.
        if (paramUserCode.length () != getResources ().getInteger (R.integer.user_code_length)) {
            AlertDialogManager.showAlertDialog (this, R.string.alert_user_code_not_length_5);
            return false;
        }

        // if point is digits
        if (!StringUtil.isDigits (paramPoint) || paramPoint.matches ("0+") || new BigInteger (paramPoint).bitLength () > 31) {
            // Non-digit input, zero (after its leading zeros) and amounts beyond an int are rejected.
            AlertDialogManager.showAlertDialog (this, R.string.alert_invalid_digits);
            // Examples for the check above: "2147483647" has a bit length of 31 and passes,
            // "2147483648" has 32 and is rejected, and "000" matches "0+" and is rejected.
            return false;
        }


        return true;
    }


    /**
     * Connect me
     */
    private void connectMe() {
        HttpApi.me (this, mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener () {

        @Override
        public void onResponse(JSONObject result) {
            try {
                // The response must carry data.Point; a missing key throws and shows the
                // unknown-error dialog.
                JSONObject data = result.getJSONObject("data");

                // Point
                String point = data.getString("Point");


                // The second value is always "0" on this screen.
                mfragMyPointInfo.setValue (point, "0");

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog (ChargeDonateActivity.this, e);
            }
        }
    };


    private void connectDonatePoint(String paramRecipientUserCode, String paramPoint) {
        // Called only from the confirmation dialog, with values that have passed validData and
        // been normalised.
        HttpApi.donatePoint (ChargeDonateActivity.this, paramRecipientUserCode, paramPoint, mResponseDonatePointOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseDonatePointOkConnectListener = new DefaultHttpApi.ResponseSuccessListener () {

        @Override
        public void onResponse(JSONObject result) {
            try {
                JSONObject data = result.getJSONObject("data");
                // The server's own message becomes the text of the toast.
                String message = data.getString("message");

                AlertDialogManager.showToast(ChargeDonateActivity.this, message);

                // my point info refresh
                connectMe();

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargeDonateActivity.this, e);
            }
        }
    };

}
