/*
 * Builds dialog button listeners that each run one navigation step when pressed: finishing the
 * current screen, opening the login or phone-auth screen, opening a store page through
 * OSUtil.goMarket, or switching the TabsActivity to tab index 4. Each factory returns a fresh
 * listener that holds the given Context and keeps no other state. Listeners that finish cast that
 * Context to Activity, so callers must pass an Activity to them.
 */
package com.alvenor.awards.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.settings.LoginActivity;
import com.alvenor.awards.settings.PhoneAuthActivity;
import com.alvenor.awards.utils.OSUtil;

public class AlertDialogListener {

    /**
     * The cast to Activity happens only when the button is clicked, so a non-Activity Context
     * fails with ClassCastException at that moment, not here.
     */
    public static DialogInterface.OnClickListener finishClickListener(final Context c) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Activity)c).finish();
            }
        };
    }

    public static DialogInterface.OnClickListener loginClickListener(final Context c) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(c, LoginActivity.class);
                c.startActivity(intent);
            }
        };
    }

    /**
     * The login screen is started before this Activity is finished, so Back from login does not
     * return here.
     */
    public static DialogInterface.OnClickListener loginAndFinishClickListener(final Context c) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(c, LoginActivity.class);
                c.startActivity(intent);

                ((Activity)c).finish();
            }
        };
    }

    public static DialogInterface.OnClickListener phoneAuthClickListener(final Context c) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(c, PhoneAuthActivity.class);
                c.startActivity(intent);
            }
        };
    }

    public static DialogInterface.OnClickListener goMarketClickListener(final Context c, final String packageName) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OSUtil.goMarket(c, packageName);
            }
        };
    }

    /**
     * No Context is needed because the target is found through TabsActivity.getInstance().
     */
    public static DialogInterface.OnClickListener goSettingsClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                TabsActivity tabsActivity = TabsActivity.getInstance();
                // When no TabsActivity instance is available, the click does nothing.
                if (tabsActivity!=null) {
                    tabsActivity.setCurrentTab(4);
                }
            }
        };
    }
}
