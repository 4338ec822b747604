/*
 * Builds device descriptors from the default locale and the system Android ID.
 */
package com.ixleren.fanpoint.openapi.util;

import android.provider.Settings;

import com.ixleren.fanpoint.openapi.FanpointOpenApi;

import java.util.Locale;

public class DeviceUtils {
    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Joins language and country with an underscore, e.g. en_US; an empty country gives en_.
        return String.format("%s_%s", locale.getLanguage(), locale.getCountry());
    }

    /**
     * Relies on FanpointOpenApi.getContext() returning a usable context.
     */
    public static String getDeviceIdentifier() {
        // Android ID
        return Settings.Secure.getString(FanpointOpenApi.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
