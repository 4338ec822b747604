/*
 * Checks how the app's messaging service turns a Firebase RemoteMessage into a notification, and
 * where tapping that notification leads. deliver turns each message into the intent Firebase would
 * use, starts MyFirebaseMessagingService with it and runs it through runStartedService, which
 * reads Robolectric's record of started services. posted then requires exactly one notification.
 * topScreen fills the ActivityManager task list before a tap is sent, so
 * RunAfterSelectedNotiService sees either no task or the tabs screen on top.
 */
package com.alvenor.awards.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alvenor.awards.Host;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.intro.IntroActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched again in startServers before each test; deliver clears it and posted counts on it.
     */
    private NotificationManager notifications;

    @Before
    public void startServers() {
        // Sets up the servers before each test; this class does not use the object it returns.
        Host.servers();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service that the app or a PendingIntent asked Android to start, as Android would. */
    static <T extends Service> T runStartedService(Class<T> type) {
        Intent started;
        // Each getNextStartedService call takes one recorded start off the queue, so starts of
        // other services met on the way are dropped. An empty queue gives null and fails the test
        // with the service's name.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no start of " + type.getSimpleName(), started);
        } while (!type.getName().equals(started.getComponent().getClassName()));
        // Builds the service with the very intent it was started with, then creates it and calls
        // onStartCommand with flags 0 and start id 1; get returns the live service.
        return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /** The host's part: FCM delivers a message by starting the app's messaging service. */
    private void deliver(RemoteMessage message) {
        // Clearing first lets posted demand exactly one notification even when a test delivers
        // several messages in turn.
        notifications.cancelAll();
        // setClass aims the message's intent at the app's service; Robolectric only records the
        // start, so the next line runs the service by hand.
        app.startService(message.toIntent().setClass(app, MyFirebaseMessagingService.class));
        runStartedService(MyFirebaseMessagingService.class);
    }

    /**
     * Percent-encodes the EUC-KR bytes of the text and turns spaces into +, so the expected texts
     * with spaces show that the service turns + back into a space.
     */
    private static String eucKr(String text) throws Exception {
        return URLEncoder.encode(text, "EUC-KR");
    }

    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // The count is asserted, so zero or two notifications fail here rather than one of them
        // being returned.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Android's answer to getRunningTasks: the app's task with this screen on top, or no task. */
    private void topScreen(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A null screen gives an empty task list, not a task with no top activity; only a non-null
        // screen gives one task.
        task.topActivity = activity == null ? null : new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(activity == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));
    }

    @Test
    public void tappedMessageWithNoScreenOnTopComesThroughTheStartToTheTabs() throws Exception {
        // A data-only message: msg carries the encoded text, type the plain 1, and no notification
        // part is set.
        deliver(new RemoteMessage.Builder().addData("msg", eucKr("결승 투표가 시작되었습니다")).addData("type", "1").build());

        Notification notification = posted();
        // The data alone must produce a notification on channel ch1, with the channel named Awards
        // and the title Awards.
        assertEquals("ch1", notification.getChannelId());
        assertEquals("Awards", notifications.getNotificationChannel("ch1").getName().toString());
        assertEquals("Awards", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("결승 투표가 시작되었습니다", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The task list must be in place before the tap's service runs, since the route depends on
        // it: no task here, tabs on top in the next test.
        topScreen(null);
        notification.contentIntent.send();
        runStartedService(RunAfterSelectedNotiService.class);
        // With no task the tap goes through the intro screen first and only then to the tabs,
        // which show the decoded text in a dialog.
        Host.nextStarted(IntroActivity.class);
        Host.nextStarted(TabsActivity.class);
        Host.waitUntil("message dialog", () -> "결승 투표가 시작되었습니다".equals(Host.dialogMessage()));
    }

    @Test
    public void tappedMessageWithTheTabsOnTopGoesStraightToTheTabs() throws Exception {
        TabsActivity tabs = Host.startToTabs();
        deliver(new RemoteMessage.Builder().setNotification("Awards", "Voting closes in one hour").build());

        topScreen(TabsActivity.class);
        posted().contentIntent.send();
        runStartedService(RunAfterSelectedNotiService.class);
        // With TabsActivity on top no intro screen starts; the next started activity is the tabs
        // one.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), started.getComponent().getClassName());
        // Masking keeps only these two flags, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // a singleTop screen on top gets the intent as a new intent
        tabs.onNewIntent(started);
        Host.waitUntil("message dialog", () -> "Voting closes in one hour".equals(Host.dialogMessage()));
    }

    @Test
    public void withTheAlarmSettingOffNothingIsPosted() {
        // commit writes synchronously, so the setting is in place before the message arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.alvenor.awards.EnableAlarm", false).commit();

        deliver(new RemoteMessage.Builder().setNotification("Awards", "Voting closes in one hour").build());

        // Checked directly, since posted would fail on an empty list.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theDataPayloadDecidesTextAndType() throws Exception {
        // Without data, the notification part's body becomes the text and the type extra is -1.
        deliver(new RemoteMessage.Builder().setNotification("Awards", "body").build());
        assertEquals("body", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent inside the tap's PendingIntent without sending it; both
        // posted calls see the same single notification.
        assertEquals("-1", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("IntentExtraType"));

        deliver(new RemoteMessage.Builder().setNotification("Awards", "body")
                .addData("msg", eucKr("새 소식")).addData("type", eucKr("공지")).build());
        // With both msg and type in the data, each is decoded from EUC-KR, and type may be text
        // rather than a number.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals("새 소식", tap.getStringExtra("IntentExtraMsg"));
        assertEquals("공지", tap.getStringExtra("IntentExtraType"));

        // data without msg empties the body
        deliver(new RemoteMessage.Builder().setNotification("Awards", "body").addData("type", "2").build());
        assertEquals("", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("IntentExtraMsg"));

        // a payload that does not decode posts nothing
        deliver(new RemoteMessage.Builder().addData("msg", "%zz").build());
        // %zz is not a valid percent escape, so decoding fails.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
