/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common). Firebase is not served
 * in a form this support-library app can build with (see NOTES.md "stubs/"), so stubs/android holds
 * small stand-ins. The app never calls this class itself: the other Firebase stand-ins use it to
 * share the application context. Real Firebase gets that context from its own content provider at
 * start; here the first stand-in that is handed a Context (FirebaseAnalytics.getInstance(Context),
 * or the messaging / instance-ID services when they are created) initialises it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static final Object LOCK = new Object();
	private static FirebaseApp instance = null;

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	/**
	 * Initialises the default app from any context of the application. A later call with another
	 * application (a new process, or a new test application) replaces the kept one.
	 */
	public static FirebaseApp initializeApp(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		synchronized (LOCK) {
			if (instance == null || instance.applicationContext != appContext) {
				instance = new FirebaseApp(appContext);
			}
			return instance;
		}
	}

	/** The default app; throws IllegalStateException before initializeApp, as Firebase does. */
	public static FirebaseApp getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				throw new IllegalStateException("Default FirebaseApp is not initialized in this process."
						+ " Call FirebaseApp.initializeApp(Context) first.");
			}
			return instance;
		}
	}

	/** Whether initializeApp has been called in this process. */
	public static boolean isInitialized() {
		synchronized (LOCK) {
			return instance != null;
		}
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
