/*
 * Checks the intro and home background images that the server config names. The first start
 * downloads them into the app's files and stores their URLs in preferences. Later starts show them
 * without downloading again, empty URLs fall back to the bundled drawables, and a failed download
 * keeps the earlier file and URL. Each test runs firstStart before it changes the config.
 */
package com.alvenor.awards.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.alvenor.awards.Host;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.intro.IntroActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import stub.server.StubServers;

/**
 * Native graphics make PNG decoding and drawing produce real pixels that Bitmap.sameAs can
 * compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadedImageTest {
    private static final String INTRO_URL = "https://vote-api.example:50012/images/intro_2026.png";
    private static final String HOME_URL = "https://vote-api.example:50012/images/home_2026.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Host.servers();
    }

    /**
     * The bytes the server hands out for an image name, read from its home directory.
     */
    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(StubServers.HOME, "images/" + name).toPath());
    }

    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * Where the app keeps a downloaded image, by file name in its files directory.
     */
    private File stored(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** The first start, which downloads both images. */
    private void firstStart() {
        Host.startToTabs();
        // The wait ends only when both files exist and both preference keys hold the config's
        // URLs; the empty default keeps it polling while a key is unset.
        Host.waitUntil("both images downloaded", () -> stored("img_intro_bg").isFile() && stored("img_home_bg").isFile()
                && INTRO_URL.equals(prefs.getString("com.alvenor.awards.IntroImageUrl", ""))
                && HOME_URL.equals(prefs.getString("com.alvenor.awards.HomeImageUrl", "")));
    }

    /**
     * Compares pixels rather than drawable objects, because the view holds its own decode of the
     * file.
     */
    private static void assertShows(Bitmap expected, ImageView view) {
        assertTrue(expected.sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
    }

    private Bitmap bundled(int drawable) {
        return ((BitmapDrawable) app.getResources().getDrawable(drawable, null)).getBitmap();
    }

    @Test
    public void theNextStartShowsTheDownloadedIntroImage() throws Exception {
        firstStart();
        assertArrayEquals(served("intro_2026.png"), Files.readAllBytes(stored("img_intro_bg").toPath()));

        // Counts both image downloads so far, so a rise after the relaunch would show that an
        // image was fetched again.
        int downloads = servers.requestsTo("/images/intro_2026.png").size() + servers.requestsTo("/images/home_2026.png").size();
        IntroActivity intro = Host.launch().get();
        // The intro must show the downloaded file's pixels before it moves on to the tabs.
        assertShows(decode(served("intro_2026.png")), intro.findViewById(R.id.imgIntro));
        Host.nextStarted(TabsActivity.class);
        // the stored URLs are the config's: nothing is downloaded again
        assertEquals(downloads, servers.requestsTo("/images/intro_2026.png").size() + servers.requestsTo("/images/home_2026.png").size());
    }

    @Test
    public void theMainTabShowsTheDownloadedHomeImage() throws Exception {
        firstStart();
        assertArrayEquals(served("home_2026.png"), Files.readAllBytes(stored("img_home_bg").toPath()));

        TabsActivity tabs = Host.startToTabs();
        Host.waitUntil("main tab", () -> tabs.findViewById(R.id.imgLogo) != null);
        assertShows(decode(served("home_2026.png")), tabs.findViewById(R.id.imgLogo));
    }

    @Test
    public void anEmptyUrlClearsTheStoredOneAndTheBundledImagesShow() {
        firstStart();
        // Setting both Android image URLs to empty strings makes the next start clear the stored
        // ones.
        servers.voteApi.config().getAsJsonObject("Image_Intro").addProperty("Image_Intro_Android", "");
        servers.voteApi.config().getAsJsonObject("Image_Main").addProperty("Image_Main_Android", "");

        TabsActivity tabs = Host.startToTabs();
        // A null default makes these checks fail if a key were removed, so the keys must remain,
        // holding empty values.
        assertEquals("", prefs.getString("com.alvenor.awards.IntroImageUrl", null));
        assertEquals("", prefs.getString("com.alvenor.awards.HomeImageUrl", null));
        Host.waitUntil("main tab", () -> tabs.findViewById(R.id.imgLogo) != null);
        // With no stored URL, both the main tab and the intro fall back to their bundled
        // drawables.
        assertShows(bundled(R.drawable.img_home_logo), tabs.findViewById(R.id.imgLogo));

        assertShows(bundled(R.drawable.img_intro_bg), Host.launch().get().findViewById(R.id.imgIntro));
    }

    @Test
    public void aFailedDownloadStoresNothing() throws Exception {
        firstStart();
        // Points the intro at a path the server does not serve, so its download fails.
        servers.voteApi.config().getAsJsonObject("Image_Intro").addProperty("Image_Intro_Android",
                "https://vote-api.example:50012/images/missing.png");
        // Clears earlier log lines so that only this start's failure can end the wait below.
        ShadowLog.clear();

        Host.startToTabs();
        Host.waitUntil("failed download", () -> ShadowLog.getLogsForTag("BaseApplication").stream()
                .anyMatch(log -> log.msg.startsWith("fail download file")));
        // The failure leaves the earlier URL, the earlier file bytes and no leftover temp file.
        assertEquals(INTRO_URL, prefs.getString("com.alvenor.awards.IntroImageUrl", null));
        assertArrayEquals(served("intro_2026.png"), Files.readAllBytes(stored("img_intro_bg").toPath()));
        assertFalse(stored("img_intro_bg.temp").exists());
    }
}
