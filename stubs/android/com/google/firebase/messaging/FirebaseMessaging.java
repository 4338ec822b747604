/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. The served firebase-messaging is the
 * AndroidX line, whose resources clash with the support library in aapt (NOTES.md "stubs/").
 * Only what IntroActivity calls: getInstance() and subscribeToTopic(String). There is no FCM
 * server here: subscriptions are kept in memory (getSubscribedTopics()), and messages reach the
 * app the way FCM delivers them, as an Intent that starts the app's FirebaseMessagingService
 * (see RemoteMessage.toIntent()).
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

	private static final String TAG = "FirebaseMessaging";
	private static final String TOPIC_PREFIX = "/topics/";
	// FCM's rule for topic names.
	private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

	private static FirebaseMessaging instance = null;
	private static final Set<String> subscribedTopics = new LinkedHashSet<>();

	private FirebaseMessaging() {
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	/**
	 * Subscribes this app instance to the topic. A leading "/topics/" is accepted and removed;
	 * a name FCM would refuse throws IllegalArgumentException, as FCM does.
	 */
	public Task<Void> subscribeToTopic(String topic) {
		if (topic != null && topic.startsWith(TOPIC_PREFIX)) {
			topic = topic.substring(TOPIC_PREFIX.length());
		}
		if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
			throw new IllegalArgumentException("Invalid topic name: " + topic);
		}
		synchronized (subscribedTopics) {
			subscribedTopics.add(topic);
		}
		Log.d(TAG, "Subscribed to topic " + topic);
		return Tasks.forResult(null);
	}

	/** The topics subscribed to in this process, in subscription order. */
	public static Set<String> getSubscribedTopics() {
		synchronized (subscribedTopics) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(subscribedTopics));
		}
	}

	/** Forgets every subscription. */
	public static void clearSubscribedTopics() {
		synchronized (subscribedTopics) {
			subscribedTopics.clear();
		}
	}
}
