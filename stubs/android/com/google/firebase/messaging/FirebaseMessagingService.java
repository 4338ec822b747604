/*
 * Stand-in for FCM's FirebaseMessagingService (see FirebaseMessaging for why FCM stands in).
 * FCM delivers a push message by starting the app's messaging service with an Intent; this
 * stand-in does the same work: onStartCommand turns the Intent's extras into a RemoteMessage
 * (RemoteMessage documents the extras) and calls onMessageReceived, then stops for that start.
 * The host delivers a message with
 * startService(message.toIntent().setClass(context, MyFirebaseMessagingService.class)).
 * FCM runs onMessageReceived on a worker thread; here it runs in onStartCommand, on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;

public class FirebaseMessagingService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				onMessageReceived(RemoteMessage.fromIntent(intent));
			}
		} finally {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/** Called for each delivered message. FCM's own version does nothing; the app overrides it. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
