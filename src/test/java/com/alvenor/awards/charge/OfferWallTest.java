/*
 * Tests the charge tab's free offer walls as a signed-in user meets them: the NAS wall with its
 * three permissions, the Tapjoy bonus, video and offerwall placements, and the Waps offers
 * activity. Each test signs in through ChargeTab.login. Most then open the tab with ChargeTab.open
 * and either tap a grid button or add the ad fragment directly. The assertions check that each SDK
 * was handed the user's code, 10001 here, through its static or instance fields. They also check
 * that a missing user code or a refused permission ends with a toast and with the ad fragment
 * removed from the hub's child fragment manager.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.ixvofen.naswall.NASWall;
import com.tapjoy.Tapjoy;

import cn.waps.AppConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private StubServers servers;

    @Before
    public void signIn() {
        servers = Host.servers();
        ChargeTab.login(servers);
    }

    /** The user answers the permission the fragment asked for last. */
    private static void answer(Activity activity, Fragment screen, boolean grant) {
        // Only the first name of the last permission request is read.
        String asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        // The request code is found by the permission's position: READ_PHONE_STATE at index 0 is
        // answered with 1000 and ACCESS_WIFI_STATE with 1001; a permission not in the list gives
        // index -1, and the array lookup throws.
        screen.onRequestPermissionsResult(NAS_CODES[java.util.Arrays.asList(NAS_PERMISSIONS).indexOf(asked)], new String[] {asked},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The condition is true at once; the call is kept for the pass Host.waitUntil makes before
        // returning, which lets the fragment act on the answer before the next request is read.
        Host.waitUntil("answer", () -> true);
    }

    /**
     * Parallel to NAS_CODES: a permission and its request code share an index, so both arrays must
     * keep the same order.
     */
    private static final String[] NAS_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_ACCOUNTS};
    private static final int[] NAS_CODES = {1000, 1001, 1002};

    @Test
    public void nasWallWithItsPermissionsOpensForTheUserAndClosingRemovesIt() {
        // All three are granted beforehand, so the fragment asks for nothing and goes straight to
        // the wall dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NAS_PERMISSIONS);
        ChargeFreeFragment hub = ChargeTab.open();
        ChargeTab.tap(hub, ChargeFreeFragment.FREE_TYPE_SIMPLE);
        Host.waitUntil("wall", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog wall = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(wall.isShowing());
        // The wall keeps the user's code in NASWall's static userKey.
        assertEquals("10001", ReflectionHelpers.getStaticField(NASWall.class, "userKey"));

        wall.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button closes the wall, and the hub then drops the fragment tagged nas.
        Host.waitUntil("fragment gone", () -> hub.getChildFragmentManager().findFragmentByTag("nas") == null);
    }

    @Test
    public void nasWallEndsWithAToastWhenAPermissionIsRefused() {
        ChargeFreeFragment hub = ChargeTab.open();
        ChargeTab.tap(hub, ChargeFreeFragment.FREE_TYPE_SIMPLE);
        Fragment nas = hub.getChildFragmentManager().findFragmentByTag("nas");
        // The device grant is set as well, so the fragment's own permission check agrees with the
        // granted answer below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NAS_PERMISSIONS[0]);
        answer(hub.getActivity(), nas, true);
        // The next permission the fragment asks for is refused, which must end the wall with the
        // denied-permission toast and clear NASWall's static wall.
        answer(hub.getActivity(), nas, false);
        Host.waitUntil("fragment gone", () -> hub.getChildFragmentManager().findFragmentByTag("nas") == null);
        assertEquals(hub.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getStaticField(NASWall.class, "wall"));
    }

    @Test
    public void tapjoyBonusAndVideoConnectForTheUserAndHaveNoAdToShow() {
        ChargeFreeFragment hub = ChargeTab.open();
        for (int type : new int[] {ChargeFreeFragment.FREE_TYPE_BONUS, ChargeFreeFragment.FREE_TYPE_VIDEO}) {
            // Clearing the toast makes the wait below need this pass's own no-ad toast rather than
            // the one left by the bonus pass.
            ShadowToast.reset();
            ChargeTab.tap(hub, type);
            Host.waitUntil("no ad", () -> hub.getString(R.string.alert_error_no_ad_to_show).equals(ShadowToast.getTextOfLatestToast()));
            Host.waitUntil("fragment gone", () -> hub.getChildFragmentManager().findFragmentByTag("tapjoy") == null);
            // Each pass must leave Tapjoy connected, with the user's code as its userId.
            assertTrue(Tapjoy.isConnected());
            assertEquals("10001", ReflectionHelpers.getStaticField(Tapjoy.class, "userId"));
        }
    }

    @Test
    public void tapjoyWithoutAUserCodeEndsWithAToastAndHidesTheLoadingDialog() {
        ChargeFreeFragment hub = ChargeTab.open();
        // An empty user code must stop the Tapjoy fragment before it shows anything.
        android.preference.PreferenceManager.getDefaultSharedPreferences(hub.getActivity()).edit()
                .putString("com.alvenor.awards.UserCode", "").commit();
        // Forcing Tapjoy to disconnected makes the first pass go through connecting.
        ReflectionHelpers.setStaticField(Tapjoy.class, "connected", false);
        for (int pass = 0; pass < 2; pass++) { // connecting, then already connected
            ShadowToast.reset();
            hub.addTapjoyFragment(AdsTapjoyFragment.TAPJOY_PLACEMENT_NAME_OFFERWALL);
            Host.waitUntil("toast", () -> hub.getString(R.string.alert_need_user_info).equals(ShadowToast.getTextOfLatestToast()));
            Host.waitUntil("fragment gone", () -> hub.getChildFragmentManager().findFragmentByTag("tapjoy") == null);
            // The latest dialog is the loading dialog, which must be hidden after each pass.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aRecreatedTapjoyFragmentKeepsItsPlacement() {
        ChargeFreeFragment hub = ChargeTab.open();
        hub.addTapjoyFragment(AdsTapjoyFragment.TAPJOY_PLACEMENT_NAME_VIDEO);
        // Recreating the activity rebuilds the fragment from its saved state.
        hub.getActivity().recreate();
        // One onRequestSuccess line comes from the first fragment and one from the recreated
        // fragment; no line may end with placement null, which shows the placement survived.
        Host.waitUntil("two requests", () -> ShadowLog.getLogsForTag("AdsTapjoyFragment").stream()
                .filter(log -> log.msg.startsWith("onRequestSuccess")).count() == 2);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AdsTapjoyFragment")) {
            assertFalse(log.msg, log.msg.endsWith("placement null"));
        }
    }

    @Test
    public void wapsOffersOpenForTheUserWithBothPermissions() {
        // Grants the two permissions the Waps offers are opened with.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdsChinaOfferActivity waps = Robolectric.buildActivity(AdsChinaOfferActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdsChinaOfferActivity.class)).setup().get();
        // AppConnect must be created with the app id from the key_waps string resource.
        assertEquals(waps.getString(R.string.key_waps), ReflectionHelpers.getField(AppConnect.getInstance(waps), "appId"));
        ((ListView) waps.findViewById(R.id.listCustomAlert)).performItemClick(null, 0, 0);
        // Tapping the first list item hands the user's code to AppConnect, which has no offers to
        // show.
        assertEquals("10001", ReflectionHelpers.getField(AppConnect.getInstance(waps), "userId"));
        assertEquals("No offers available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wapsNeedsAUserCode() {
        com.alvenor.awards.Host.loginAs(servers, "fan@awards.example");
        // Blanks the stored user code after signing in, so the activity starts without one.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.alvenor.awards.UserCode", "").commit();
        AdsChinaOfferActivity waps = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        // Without a user code, the activity finishes during setup and shows the need-user-info
        // toast.
        assertTrue(waps.isFinishing());
        assertEquals(waps.getString(R.string.alert_need_user_info), ShadowToast.getTextOfLatestToast());
    }
}
