package com.alvenor.awards;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the stand-in servers, launches the app as Android's launcher would,
 * waits for the tab screen, prints the texts on it and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.servers();
        TabsActivity tabs = Host.startToTabs();
        View screen = tabs.getWindow().getDecorView();
        Host.waitUntil("the main tab's winner", () -> Host.texts(tabs.findViewById(R.id.layoutContainer2)).size() > 1);
        System.out.println("== " + tabs.getClass().getSimpleName() + " ==");
        for (String text : Host.texts(screen)) {
            System.out.println(text);
        }
        File shot = Host.screenshot(tabs, "start-tabs");
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
