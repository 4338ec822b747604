package com.alvenor.awards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServers;

/** The host's part that Android and the device play for the app (NOTES.md "Host"), for the tests and the start. */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in servers with fresh state. */
    public static StubServers servers() {
        try {
            return StubServers.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a registered user of the stand-in server in, as a past launch and login of the app would have left it
     * (so the next start is not the first launch, which logs out).
     */
    public static JsonObject loginAs(StubServers servers, String mail) {
        JsonObject user = servers.voteApi.user(mail);
        String token = servers.voteApi.issueToken(user);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.alvenor.awards.AccessToken", token)
                .putString("com.alvenor.awards.UserCode", user.get("UserCode").getAsString())
                .putString("com.alvenor.awards.UserEmailAddress", mail)
                .putString("com.alvenor.awards.ExternalType", user.get("ExternalType").getAsString())
                .putString("com.alvenor.awards.PhoneNumber", user.get("PhoneNumber").getAsString())
                .putString("com.alvenor.awards.PhoneNumberCountry", user.get("PhoneNumberCountry").getAsString())
                .putString("com.alvenor.awards.CountryCodeString", user.get("CountryCodeString").getAsString())
                .putString("com.alvenor.awards.IsPhoneNumberAuth", user.get("IsPhoneAuth").getAsString())
                .putBoolean("com.alvenor.awards.SBA2018", true)
                .commit();
        return user;
    }

    /** Runs the main looper, moving the clock on, until the condition holds (Volley and handlers deliver there). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the intro as Android's launcher would. */
    public static ActivityController<com.alvenor.awards.intro.IntroActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), com.alvenor.awards.intro.IntroActivity.class.getName());
        return Robolectric.buildActivity(com.alvenor.awards.intro.IntroActivity.class, intent).setup();
    }

    /** Waits for the activity that the app starts next, and brings it up as Android would. */
    public static <T extends Activity> T nextStarted(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Launches the intro and waits for the tab screen it opens. */
    public static TabsActivity startToTabs() {
        launch();
        return nextStarted(TabsActivity.class);
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The texts shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
