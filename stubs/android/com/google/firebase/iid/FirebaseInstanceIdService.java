/*
 * Stand-in for Firebase's FirebaseInstanceIdService (see FirebaseInstanceId for why Instance ID
 * stands in). Firebase starts this service with "com.google.firebase.INSTANCE_ID_EVENT" when the
 * token is made or changes; FirebaseInstanceId.getToken() does that here when it makes the token.
 * Each start calls onTokenRefresh(), then the service stops for that start.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

public class FirebaseInstanceIdService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent == null || intent.getAction() == null
					|| FirebaseInstanceId.ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
				onTokenRefresh();
			}
		} finally {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Called when the token is made or changes. Firebase's own version does nothing; the app overrides it. */
	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
