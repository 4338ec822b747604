package com.valtalio.mkp;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process, built on the application context so that no
 * Activity or Dialog context is kept alive by it.
 */
public class VolleySingleton {
    private static VolleySingleton sInstance;

    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
