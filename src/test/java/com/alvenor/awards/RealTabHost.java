package com.alvenor.awards;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run (the host's part): Robolectric's built-in TabHost shadow puts the tab
 * indicators into the TabHost itself instead of its TabWidget, where they cover the tab content.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Android's own tab specs, which the built-in shadow also replaces. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
