package com.alvenor.awards.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.TabsActivity;
import com.facebook.FacebookSdk;

import org.robolectric.RuntimeEnvironment;

/** Test helpers of the account screens: the settings tab, typing and tapping as a user would. */
final class AccountHost {
    private AccountHost() {
    }

    /** Starts the app and opens the settings tab (the 5th). */
    static TabsActivity settingsTab() {
        // What the Facebook SDK's init provider does when Android starts the app (Robolectric creates no providers).
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId("1000000000");
            FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        }
        TabsActivity tabs = Host.startToTabs();
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        Host.waitUntil("settings tab", () -> true);
        return tabs;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String pref(String key) {
        return prefs().getString("com.alvenor.awards." + key, "");
    }
}
