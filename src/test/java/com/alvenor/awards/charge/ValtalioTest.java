/*
 * Runs the Valtalio offer walls from the charge tab and checks what the SDK loads and sends. The
 * device is set up as a Korean phone with Google Play services, an advertising-id service and a
 * signed-in user. Setup order matters: Play services and the advertising-id binding must exist,
 * and the kept ad id must be stored, before the tab opens. tapAndGrant opens a wall dialog. page
 * and onBridgeThread then call the page's JavaScript bridge by reflection, as the offer-wall page
 * would. loaded reads the last URL the WebView received, which includes the javascript: calls the
 * app makes back into the page, and the servers record the mission, landing and install reports
 * the tests check.
 */
package com.alvenor.awards.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.valtalio.mkp.AppInstallCheckReceiver;
import com.valtalio.mkp.ScheduledJobService;
import com.valtalio.mkp.ValtalioAdDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ValtalioTest {
    /**
     * Both the bound service and the kept preference report this advertising id, and the wall URLs
     * must carry it as adid.
     */
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private StubServers servers;
    /**
     * The charge tab fragment opened in setup; every test reaches its walls through it.
     */
    private ChargeFreeFragment hub;

    /** The device: Google Play services with its advertising-id service, a Korean phone, a signed-in user. */
    @Before
    public void koreanPhoneWithPlayServices() throws Exception {
        servers = Host.servers();
        // Installed first, so Play services are present before the advertising-id service is bound
        // and before the tab opens.
        ChargeTab.installPlayServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Binder adIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The reply starts with the no-exception header a binder caller reads first;
                // transaction code 1 is then answered with AD_ID and any other code with the int
                // 0.
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString(AD_ID);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        // The binder is returned for any bind of the advertising-id START intent aimed at the Play
        // services package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), adIdService);
        // the id as an earlier run of the ad SDK kept it
        app.getSharedPreferences("valtalio_partner", Context.MODE_PRIVATE).edit().putString("curr_adid", AD_ID).commit();
        // The default locale is changed for the whole JVM, so restoreLocale must put it back after
        // each test.
        Locale.setDefault(Locale.KOREA);
        ChargeTab.login(servers);
        hub = ChargeTab.open();
    }

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The hub adds the wall's fragment under the tag valtalio; null means it has been removed.
     */
    private AdsValtalioFragment valtalio() {
        return (AdsValtalioFragment) hub.getChildFragmentManager().findFragmentByTag("valtalio");
    }

    private Dialog tapAndGrant(int type, Class<? extends Dialog> shown) throws Exception {
        // the phone-state permission granted before: the SDK reads the phone's id
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Gives the telephony service a device id, so the SDK has one to read.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        if (type == ChargeFreeFragment.FREE_TYPE_SIMPLE) {
            hub.addValtalioFragment(type); // the simple wall has no button of its own
        } else {
            ChargeTab.tap(hub, type);
        }
        Thread.sleep(300); // the ad SDK reads the kept ad id on its own thread
        // With shown null the method does not wait, and the returned dialog may be one shown
        // before the tap; the validation test relies on that.
        if (shown != null) {
            Host.waitUntil("offer wall", () -> shown.isInstance(ShadowDialog.getLatestDialog()));
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String loaded(Dialog dialog) {
        // Reads the WebView's last loaded URL, so both page loads and the javascript: calls the
        // app makes into the page can be compared.
        return shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Calls the page's bridge (window.android) as the offer-wall page would. */
    private static void page(Dialog dialog, String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) dialog.findViewById(R.id.webView)).getJavascriptInterface("android");
        // Every bridge argument is a String, so the parameter types are String repeated once per
        // argument; with no arguments, the no-argument method is found.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        // Invoked on the test's main thread, unlike onBridgeThread.
        m.invoke(bridge, (Object[]) args);
        // The always-true wait lets Host.waitUntil make one pass after the call before the test
        // reads its effects.
        Host.waitUntil(method, () -> true);
    }

    /** Calls the bridge on a thread of its own, as Android's WebView does (its JavaBridge thread). */
    private static void onBridgeThread(Dialog dialog, String method, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) dialog.findViewById(R.id.webView)).getJavascriptInterface("android");
        // The lambda cannot assign a local, so the thread hands its failure back through this
        // one-slot array.
        Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                // Matches on the name only and invokes every method of that name with the given
                // args; a signature mismatch raises an exception that is caught and rethrown
                // below.
                for (Method m : bridge.getClass().getDeclaredMethods()) {
                    if (m.getName().equals(method)) {
                        m.setAccessible(true);
                        m.invoke(bridge, args);
                    }
                }
            } catch (Throwable e) {
                thrown[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        // join makes the call synchronous, so the rethrow below and the test's next step both see
        // the bridge call finished.
        thread.join();
        if (thrown[0] != null) {
            // Wraps the thread's failure, such as the one UiThreadWebView throws when the bridge
            // loads a URL off the main thread, so the test fails with that cause.
            throw new AssertionError(method + " on the bridge thread", thrown[0]);
        }
    }

    /** A WebView that, as Android's does, throws when called from a thread other than the UI thread. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // The bridge thread has no looper, so myLooper is null there and never equals the main
            // looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
            }
            super.loadUrl(url);
        }
    }

    @Test
    public void specialAdAsksThePermissionThenShowsTheOfferWallForTheUser() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_SPECIAL, ValtalioSpecialAdDialog.class);
        // The special wall loads type 2 with the user's code 10001 as uid and AD_ID as adid; puid2
        // is checked only for being present.
        assertTrue(loaded(wall).startsWith("https://ad.offerwall.example/app/mkp18/offerwallSpecialAd.php?type=2&uid=10001&adid=" + AD_ID + "&puid2="));
    }

    @Test
    public void refusedPermissionEndsWithItsToast() {
        // Nothing is granted here, so the tap leads the fragment to ask for the phone-state
        // permission.
        ChargeTab.tap(hub, ChargeFreeFragment.FREE_TYPE_SPECIAL);
        // Answers request 1000 with a denial.
        valtalio().onRequestPermissionsResult(1000, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        assertEquals(hub.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedValidationShowsItsCodesToastAndTheFragmentGoes() throws Exception {
        // Sets the hardware name to vbox86, on which the test expects the SDK's validation to fail
        // with error 4.
        ShadowBuild.setHardware("vbox86");
        // Kept to prove that no wall dialog opens after the failed validation.
        Dialog last = ShadowDialog.getLatestDialog();
        tapAndGrant(ChargeFreeFragment.FREE_TYPE_SPECIAL, null);
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        assertEquals(hub.getString(R.string.alert_valtalio_error_4), ShadowToast.getTextOfLatestToast());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missionPageTakesEachMissionOnceRecordsTheLandingClickAndCloses() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_ATTENDANCE, ValtalioMissionDialog.class);
        assertTrue(loaded(wall).startsWith("https://ad.offerwall.example/app/mkp18/offerwallMission.php?type=3&uid=10001&adid=" + AD_ID));

        // The page's arguments feed the reply: the first (3), the fourth (A7) and the last (50)
        // come back as fnMissoinShow(3, 'A7', 50).
        page(wall, "mission_goto", "3", "M7", "1", "A7", "com.adv.app", "1", "50");
        Host.waitUntil("mission shown", () -> "javascript:fnMissoinShow(3, 'A7', 50);".equals(loaded(wall)));
        // Repeating the same mission must be refused with the SDK's toast instead of starting it
        // again.
        page(wall, "mission_goto", "3", "M7", "1", "A7", "com.adv.app", "1", "50");
        Host.waitUntil("taken once", () -> "이미 참여하였습니다.".equals(ShadowToast.getTextOfLatestToast()));

        page(wall, "landing_check", "3", "M8", "1", "A8", "com.adv.app", "1");
        Host.waitUntil("landing shown", () -> "javascript:fnReadShow();".equals(loaded(wall)));
        page(wall, "landing_goto");
        // landing_goto opens the landing URL built from the landing_check arguments: aid A8 from
        // the fourth and mid M8 from the second.
        Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://ad.offerwall.example/app/common/go.php?aid=A8&mid=M8", landing.getDataString());
        // Both the mission report and the landing report must go over a secure connection.
        assertTrue(servers.requestsTo("/service/mission.php").get(0).secure && servers.requestsTo("/common/landing.php").get(0).secure);
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The landing also schedules job 1104 on ScheduledJobService, the path the next test runs.
        assertEquals(ScheduledJobService.class.getName(), shadowOf(jobs).getPendingJob(1104).getService().getClassName());

        // the page's close box closes the wall, and the fragment goes
        page(wall, "closebox");
        Host.waitUntil("fragment gone", () -> valtalio() == null);
        // The dialog must be hidden as well as the fragment removed.
        assertTrue(!wall.isShowing());

        // the install of the advertised app is reported once (Android before 8: the package broadcast)
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.adv.app"));
        // The receiver is called directly with the package-added broadcast for the advertised app.
        new AppInstallCheckReceiver().onReceive(RuntimeEnvironment.getApplication(), added);
        Host.waitUntil("install confirmed", () -> "설치확인 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("com.adv.app", servers.requestsTo("/common/install.php").get(0).params.get("pkg"));
        assertEquals("ads.example", servers.requestsTo("/common/install.php").get(0).host);
        // A second broadcast for the same package must send no new report, so the count stays at
        // 1.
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
        // Another package changes first, so the job must look past it to find the advertised app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addChangedPackage(4, "com.other.app");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addChangedPackage(4, "com.adv.app");
        ScheduledJobService job = Robolectric.setupService(ScheduledJobService.class);
        // Passes when onStartJob returned false, or when the job was already marked finished by
        // the time it returned.
        assertTrue("the run ends itself", !job.onStartJob(null) || shadowOf(job).getIsJobFinished());
        Host.waitUntil("install confirmed", () -> "설치확인 되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // The job path reports to ad.example over a secure connection and names the ad by aid A9,
        // where the receiver path named the package.
        assertEquals("ad.example", servers.requestsTo("/common/install.php").get(0).host);
        assertTrue(servers.requestsTo("/common/install.php").get(0).secure);
        assertEquals("A9", servers.requestsTo("/common/install.php").get(0).params.get("aid"));
    }

    @Test
    public void specialWallChecksTheLandingOverHttps() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_SPECIAL, ValtalioSpecialAdDialog.class);
        page(wall, "landing_check", "3", "M5", "1", "A5", "com.adv.app", "1");
        Host.waitUntil("landing shown", () -> "javascript:fnReadShow();".equals(loaded(wall)));
        // The special wall's landing_check must also reach the landing endpoint over a secure
        // connection.
        assertTrue(servers.requestsTo("/common/landing.php").get(0).secure);
    }

    /** The walls: simple (ad), attendance (mission), special. */
    private static final Object[][] WALLS = {{ChargeFreeFragment.FREE_TYPE_SIMPLE, ValtalioAdDialog.class},
            {ChargeFreeFragment.FREE_TYPE_ATTENDANCE, ValtalioMissionDialog.class},
            {ChargeFreeFragment.FREE_TYPE_SPECIAL, ValtalioSpecialAdDialog.class}};

    @Test
    @Config(shadows = UiThreadWebView.class)
    public void eachWallClosesFromTheBridgeThread() throws Exception {
        for (Object[] type : WALLS) {
            @SuppressWarnings("unchecked")
            Dialog wall = tapAndGrant((Integer) type[0], (Class<? extends Dialog>) type[1]);
            onBridgeThread(wall, "sendRoot", 2); // the page closes itself
            // With sendRoot 2, closebox only asks the page to close by loading
            // javascript:fnClose(), and the wall stays open.
            onBridgeThread(wall, "closebox");
            Host.waitUntil("page asked to close", () -> "javascript:fnClose();".equals(loaded(wall)));
            // With sendRoot 1, closebox closes the wall itself, and the fragment goes.
            onBridgeThread(wall, "sendRoot", 1);
            onBridgeThread(wall, "closebox");
            Host.waitUntil("wall closed", () -> valtalio() == null && !wall.isShowing());
        }
    }

    @Test
    public void outsideLinksOfTheWallOpenInTheSystem() throws Exception {
        // Only the simple and mission walls are checked here.
        for (Object[] type : new Object[][] {WALLS[0], WALLS[1]}) {
            @SuppressWarnings("unchecked")
            Dialog wall = tapAndGrant((Integer) type[0], (Class<? extends Dialog>) type[1]);
            WebView view = wall.findViewById(R.id.webView);
            WebViewClient client = shadowOf(view).getWebViewClient();
            // A link on the offer-wall host loads in the wall's own WebView.
            client.shouldOverrideUrlLoading(view, "https://ad.offerwall.example/app/mkp18/list.php?type=1");
            assertEquals("https://ad.offerwall.example/app/mkp18/list.php?type=1", loaded(wall));
            // A link to any other host leaves the WebView where it was and is started as an
            // outside activity.
            client.shouldOverrideUrlLoading(view, "https://news.example/story");
            assertEquals("https://ad.offerwall.example/app/mkp18/list.php?type=1", loaded(wall));
            assertEquals("https://news.example/story", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            // Closing each wall removes the fragment before the next pass opens a new one.
            page(wall, "closebox");
            Host.waitUntil("wall closed", () -> valtalio() == null);
        }
    }

    @Test
    public void runMissionWithNoTargetAppStartsNothing() throws Exception {
        Dialog wall = tapAndGrant(ChargeFreeFragment.FREE_TYPE_ATTENDANCE, ValtalioMissionDialog.class);
        // mission_run with no mission taken yet must start nothing.
        page(wall, "mission_run"); // before any mission
        page(wall, "mission_goto", "3", "M7", "1", "A7", "com.adv.app", "1", "50");
        Host.waitUntil("mission shown", () -> "javascript:fnMissoinShow(3, 'A7', 50);".equals(loaded(wall)));
        page(wall, "mission_run"); // com.adv.app is not installed
        // The queue of started activities must be empty after both mission_run calls.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
