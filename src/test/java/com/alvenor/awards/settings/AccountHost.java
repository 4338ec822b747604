package com.alvenor.awards.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.alvenor.awards.Host;
import com.alvenor.awards.TabsActivity;
import com.facebook.FacebookSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServers;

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

    /** Starts the app as one launched before (no first-launch logout), logged in as the seeded user. */
    static TabsActivity settingsTabLoggedIn(StubServers servers) {
        Host.loginAs(servers, "fan@awards.example");
        return settingsTab();
    }

    /** Hands a finished screen's result back to the screen that started it for result, as Android does. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.waitUntil("result handled", () -> true);
    }

    /** The code in parentheses of the last mail or SMS the server sent to this address. */
    static String sentCode(StubServers servers, String to) {
        Host.waitUntil("message to " + to, () -> servers.outbox.stream().anyMatch(m -> m[0].equals(to)));
        String text = servers.outbox.stream().filter(m -> m[0].equals(to)).reduce((a, b) -> b).get()[1];
        return text.substring(text.indexOf('(') + 1, text.indexOf(')'));
    }

    /** The SMS_RECEIVED broadcast a phone gets for a text message (one 3GPP SMS-DELIVER PDU, UCS-2 text). */
    static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x91); // international number, BCD digits low nibble first
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[] {0x62, 0x21, 0x71, (byte) 0x80, 0x00, 0x00, 0x00}, 0, 7); // 26-12-17 08:00:00 UTC
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** Taps the confirm button of the dialog on screen. */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("dialog confirmed", () -> true);
    }

    /** The app's text of a string resource, by name. */
    static String message(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    static void waitForDialog(String message) {
        Host.waitUntil(message, () -> message.equals(Host.dialogMessage()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
