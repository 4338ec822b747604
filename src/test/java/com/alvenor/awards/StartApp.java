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
        android.widget.TabWidget tw = ((android.widget.TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget();
        System.out.println("TW " + tw + " parent=" + tw.getParent() + " count=" + tw.getChildCount() + " tabcount=" + tw.getTabCount());

        File shot = Host.screenshot(tabs, "start-tabs");
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
