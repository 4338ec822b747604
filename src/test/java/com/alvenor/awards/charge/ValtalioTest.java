package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.valtalio.mkp.AppInstallCheckReceiver;
import com.valtalio.mkp.ScheduledJobService;
import com.valtalio.mkp.ValtalioMissionDialog;
import com.valtalio.mkp.ValtalioSpecialAdDialog;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ValtalioTest {
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private StubServers servers;
    private ChargeFreeFragment hub;

    /** The device: Google Play services with its advertising-id service, a Korean phone, a signed-in user. */
    @Before
    public void koreanPhoneWithPlayServices() throws Exception {
        servers = Host.servers();
        ChargeTab.installPlayServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Binder adIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString(AD_ID);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), adIdService);
        // the id as an earlier run of the ad SDK kept it
        app.getSharedPreferences("valtalio_partner", Context.MODE_PRIVATE).edit().putString("curr_adid", AD_ID).commit();
        Locale.setDefault(Locale.KOREA);
        ChargeTab.login(servers);
        hub = ChargeTab.open();
    }

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private AdsValtalioFragment valtalio() {
        return (AdsValtalioFragment) hub.getChildFragmentManager().findFragmentByTag("valtalio");
    }

    private Dialog tapAndGrant(int type, Class<? extends Dialog> shown) throws Exception {
        // the phone-state permission granted before: the SDK reads the phone's id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        ChargeTab.tap(hub, type);
        Thread.sleep(300); // the ad SDK reads the kept ad id on its own thread
        if (shown != null) {
            Host.waitUntil("offer wall", () -> shown.isInstance(ShadowDialog.getLatestDialog()));
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String loaded(Dialog dialog) {
        return shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Calls the page's bridge (window.android) as the offer-wall page would. */
    private static void page(Dialog dialog, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) dialog.findViewById(R.id.webView)).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        Host.waitUntil(method, () -> true);
    }

    @Test
    public void specialAdAsksThePermissionThenShowsTheOfferWallForTheUser() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_SPECIAL, ValtalioSpecialAdDialog.class);
        assertTrue(loaded(wall).startsWith("http://ad.offerwall.example/app/mkp18/offerwallSpecialAd.php?type=2&uid=10001&adid=" + AD_ID + "&puid2="));
    }

    @Test
    public void refusedPermissionEndsWithItsToast() {
        ChargeTab.tap(hub, ChargeFreeFragment.FREE_TYPE_SPECIAL);
        valtalio().onRequestPermissionsResult(1000, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        assertEquals(hub.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedValidationShowsItsCodesToastAndTheFragmentGoes() throws Exception {
        ShadowBuild.setHardware("vbox86");
        Dialog last = ShadowDialog.getLatestDialog();
        tapAndGrant(ChargeFreeFragment.FREE_TYPE_SPECIAL, null);
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        assertEquals(hub.getString(R.string.alert_valtalio_error_4), ShadowToast.getTextOfLatestToast());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missionPageTakesEachMissionOnceRecordsTheLandingClickAndCloses() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_ATTENDANCE, ValtalioMissionDialog.class);
        assertTrue(loaded(wall).startsWith("http://ad.offerwall.example/app/mkp18/offerwallMission.php?type=3&uid=10001&adid=" + AD_ID));

        page(wall, "mission_goto", "3", "M7", "1", "A7", "com.adv.app", "1", "50");
        Host.waitUntil("mission shown", () -> "javascript:fnMissoinShow(3, 'A7', 50);".equals(loaded(wall)));
        page(wall, "mission_goto", "3", "M7", "1", "A7", "com.adv.app", "1", "50");
        Host.waitUntil("taken once", () -> "이미 참여하였습니다.".equals(ShadowToast.getTextOfLatestToast()));

        page(wall, "landing_check", "3", "M8", "1", "A8", "com.adv.app", "1");
        Host.waitUntil("landing shown", () -> "javascript:fnReadShow();".equals(loaded(wall)));
        page(wall, "landing_goto");
        Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://ad.offerwall.example/app/common/go.php?aid=A8&mid=M8", landing.getDataString());
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(ScheduledJobService.class.getName(), shadowOf(jobs).getPendingJob(1104).getService().getClassName());

        // the page's close box closes the wall, and the fragment goes
        page(wall, "closebox");
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        assertTrue(!wall.isShowing());

        // the install of the advertised app is reported once (Android before 8: the package broadcast)
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.adv.app"));
        new AppInstallCheckReceiver().onReceive(RuntimeEnvironment.getApplication(), added);
        Host.waitUntil("install confirmed", () -> "설치확인 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("com.adv.app", servers.requestsTo("/common/install.php").get(0).params.get("pkg"));
        assertEquals("ads.example", servers.requestsTo("/common/install.php").get(0).host);
        new AppInstallCheckReceiver().onReceive(RuntimeEnvironment.getApplication(), added);
        Host.waitUntil("no second report", () -> true);
        assertEquals(1, servers.requestsTo("/common/install.php").size());
    }

    @Test
    public void jobServiceReportsTheAdvertisedAppListedAfterAnotherChangedPackage() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_ATTENDANCE, ValtalioMissionDialog.class);
        page(wall, "landing_check", "4", "M9", "2", "A9", "com.adv.app", "5");
        Host.waitUntil("landing shown", () -> "javascript:fnReadShow();".equals(loaded(wall)));
        page(wall, "landing_goto");

        // Android 8+: the packages changed since the job's last run, another app's update before the install
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("seq", 4).commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addChangedPackage(4, "com.other.app");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addChangedPackage(4, "com.adv.app");
        Robolectric.setupService(ScheduledJobService.class).onStartJob(null);
        Host.waitUntil("install confirmed", () -> "설치확인 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ad.example", servers.requestsTo("/common/install.php").get(0).host);
        assertEquals("A9", servers.requestsTo("/common/install.php").get(0).params.get("aid"));
    }
}
