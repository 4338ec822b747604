/*
 * Checks that the first launch makes a Firebase token, reports it once through
 * MyFirebaseInstanceIDService and reuses it on later launches. It also checks that each launch
 * subscribes to a single topic picked by the default locale. Topics are cleared before each test
 * and the locale is restored after it, since both are process-wide.
 */
package com.alvenor.awards.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alvenor.awards.Host;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TokenAndTopicTest {
    /**
     * Saved at construction so restoreLocale can undo the locale changes of the topic test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void startServers() {
        Host.servers();
        FirebaseMessaging.clearSubscribedTopics();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void theTokenIsMadeOnceAndKeptAndTheRefreshReadsIt() {
        Host.launch();
        String token = MyFirebaseInstanceIDService.getToken();
        assertNotEquals("Empty", token);

        // the stand-in told the app's instance-ID service that a token was made
        PushMessageTest.runStartedService(MyFirebaseInstanceIDService.class);
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseIIDService").stream().anyMatch(log -> log.msg.equals("Refreshed token: " + token)));

        Host.launch();
        assertEquals(token, MyFirebaseInstanceIDService.getToken());
        // The second launch starts no service, so the refresh runs only when a token is made.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theStartSubscribesToTheTopicOfTheLanguage() {
        // Chinese splits by country (CN versus TW), and a language not listed, French here, falls
        // back to the English topic.
        String[][] cases = {{"ko", "KR", "subAndroidKo"}, {"zh", "CN", "subAndroidZhCn"}, {"zh", "TW", "subAndroidZhOther"},
                {"fr", "FR", "subAndroidEn"}};
        for (String[] c : cases) {
            // Cleared for each case, so the single topic left is the one this launch chose.
            FirebaseMessaging.clearSubscribedTopics();
            Locale.setDefault(new Locale(c[0], c[1]));
            Host.launch();
            assertEquals(Collections.singleton(c[2]), FirebaseMessaging.getSubscribedTopics());
        }
    }
}
