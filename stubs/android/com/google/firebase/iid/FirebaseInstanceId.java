/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId). No served
 * version of Firebase still has the FirebaseInstanceIdService the app extends, and the served
 * newer line is AndroidX (NOTES.md "stubs/"). Only what MyFirebaseInstanceIDService calls:
 * getInstance() and getToken(). There is no FCM server: the token is made here once, at random,
 * and kept in the app's SharedPreferences so it stays the same across runs. When the token is made,
 * the app's services declared for "com.google.firebase.INSTANCE_ID_EVENT" are started, as Firebase
 * does, so that their onTokenRefresh() runs.
 *
 * The application context comes from FirebaseApp, which BaseApplication.onCreate initialises
 * through FirebaseAnalytics.getInstance(this) (or the Firebase services when they are created).
 * Before that, getToken() returns null, as Firebase does while no token exists yet.
 */
package com.google.firebase.iid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseInstanceId {

	public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

	private static final String TAG = "FirebaseInstanceId";
	private static final String PREFS_NAME = "com.google.firebase.iid.stand_in";
	private static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId instance = null;
	private final SecureRandom random = new SecureRandom();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/** This app instance's token: made on first use and kept; null while Firebase is not initialised. */
	public String getToken() {
		if (!FirebaseApp.isInitialized()) {
			Log.w(TAG, "FirebaseApp is not initialized: no token yet");
			return null;
		}
		Context context = FirebaseApp.getInstance().getApplicationContext();
		String token;
		synchronized (this) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			token = prefs.getString(KEY_TOKEN, null);
			if (token != null) {
				return token;
			}
			token = newToken();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		Log.d(TAG, "New token made");
		notifyTokenRefresh(context);
		return token;
	}

	// An FCM-like token: an instance id, ':', then a longer random part, all URL-safe characters.
	private String newToken() {
		return randomText(8) + ":" + randomText(105);
	}

	private String randomText(int bytes) {
		byte[] buffer = new byte[bytes];
		random.nextBytes(buffer);
		return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	// Starts every service of this app that handles INSTANCE_ID_EVENT.
	private static void notifyTokenRefresh(Context context) {
		try {
			Intent query = new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName());
			List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
			if (services == null) {
				return;
			}
			for (ResolveInfo info : services) {
				if (info.serviceInfo == null) {
					continue;
				}
				Intent intent = new Intent(ACTION_INSTANCE_ID_EVENT)
						.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
				context.startService(intent);
			}
		} catch (RuntimeException e) {
			// e.g. background start not allowed: the service learns the token on its next start
			Log.w(TAG, "Could not start the instance ID service", e);
		}
	}
}
