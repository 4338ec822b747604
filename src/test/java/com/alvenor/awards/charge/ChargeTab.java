package com.alvenor.awards.charge;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServers;

/** The charge tests' part of the host: the charge tab opened and its buttons tapped as a user would. */
final class ChargeTab {
    private ChargeTab() {
    }

    /** Signs the seeded user in as a past launch and login of the app would have left it. */
    static JsonObject login(StubServers servers) {
        return Host.loginAs(servers, "fan@awards.example");
    }

    /** Puts Google Play services and the Play Store on the device, signed as Google's builds are. */
    static void installPlayServices() throws Exception {
        // Google's release certificate, as the Play services library itself holds it.
        Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certificates.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(Array.get(certificates.get(null), 0)));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Starts the app to its tabs, shows the charge tab and waits for its buttons. */
    static ChargeFreeFragment open() {
        TabsActivity tabs = Host.startToTabs();
        FragmentTabHost host = tabs.findViewById(android.R.id.tabhost);
        host.setCurrentTab(2);
        Host.waitUntil("charge tab", () -> tabs.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()) != null);
        ChargeFreeFragment hub = (ChargeFreeFragment) tabs.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
        Host.waitUntil("charge buttons", () -> grid(hub).getAdapter() != null);
        return hub;
    }

    static GridView grid(ChargeFreeFragment hub) {
        return hub.getView().findViewById(R.id.gridButton);
    }

    /** Taps the grid button of this type. */
    static void tap(ChargeFreeFragment hub, int type) {
        GridView grid = grid(hub);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((GridButtonAdapter.GridButtonColumn) grid.getAdapter().getItem(i)).iType == type) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button of type " + type);
    }

    /** The points shown in a point box (the text of MyPointInfoFragment). */
    static String points(android.view.View root) {
        return ((TextView) root.findViewById(R.id.txtMyPointValue)).getText().toString();
    }

    /** Presses the confirm button of the dialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
