/*
 * Stand-in for FCM's RemoteMessage (see FirebaseMessaging for why FCM stands in). The members
 * MyFirebaseMessagingService reads: getFrom(), getNotification().getBody(), getData(). Messages are
 * carried the way FCM carries them to the app, as Intent extras: "from", the notification part as
 * "gcm.notification.title"/"gcm.notification.body", and every other non-reserved string extra as a
 * data entry. The host or a test builds a message with RemoteMessage.Builder and delivers it by
 * starting the app's FirebaseMessagingService with toIntent() (given an explicit class).
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

	/** The action FCM uses to deliver a message to the app's messaging service. */
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	static final String EXTRA_FROM = "from";
	static final String EXTRA_NOTIFICATION_TITLE = "gcm.notification.title";
	static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

	private final String from;
	private final Notification notification;
	private final Map<String, String> data;

	private RemoteMessage(String from, Notification notification, Map<String, String> data) {
		this.from = from;
		this.notification = notification;
		this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
	}

	/** The sender: a sender id, or "/topics/NAME" for a topic message. */
	public String getFrom() {
		return from;
	}

	/** The notification part, or null when the message has none. */
	public Notification getNotification() {
		return notification;
	}

	/** The data payload (never null; empty when the message carries no data). */
	public Map<String, String> getData() {
		return data;
	}

	/** The Intent FCM would deliver for this message (action MESSAGING_EVENT, extras as above). */
	public Intent toIntent() {
		Intent intent = new Intent(ACTION_MESSAGING_EVENT);
		if (from != null) {
			intent.putExtra(EXTRA_FROM, from);
		}
		if (notification != null) {
			if (notification.getTitle() != null) {
				intent.putExtra(EXTRA_NOTIFICATION_TITLE, notification.getTitle());
			}
			if (notification.getBody() != null) {
				intent.putExtra(EXTRA_NOTIFICATION_BODY, notification.getBody());
			}
		}
		for (Map.Entry<String, String> entry : data.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		return intent;
	}

	/** Reads a delivered Intent back into a message. */
	static RemoteMessage fromIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String from = null;
		String title = null;
		String body = null;
		Map<String, String> data = new LinkedHashMap<>();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (!(value instanceof String)) {
					continue;
				}
				String text = (String) value;
				if (EXTRA_FROM.equals(key)) {
					from = text;
				} else if (EXTRA_NOTIFICATION_TITLE.equals(key)) {
					title = text;
				} else if (EXTRA_NOTIFICATION_BODY.equals(key)) {
					body = text;
				} else if (!isReservedKey(key)) {
					data.put(key, text);
				}
			}
		}
		Notification notification = (title != null || body != null) ? new Notification(title, body) : null;
		return new RemoteMessage(from, notification, data);
	}

	// Keys FCM keeps for itself and never hands over as data.
	private static boolean isReservedKey(String key) {
		return key.startsWith("google.") || key.startsWith("gcm.")
				|| "collapse_key".equals(key) || "message_type".equals(key);
	}

	/** The notification part of a message. */
	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}

	/** Builds a message, as the FCM server would compose it. */
	public static final class Builder {
		private String from;
		private String title;
		private String body;
		private boolean hasNotification = false;
		private final Map<String, String> data = new LinkedHashMap<>();

		public Builder setFrom(String from) {
			this.from = from;
			return this;
		}

		public Builder setNotification(String title, String body) {
			this.title = title;
			this.body = body;
			this.hasNotification = true;
			return this;
		}

		/** Adds a data entry; keys FCM reserves ("from", "google.*", "gcm.*", ...) are refused. */
		public Builder addData(String key, String value) {
			if (key == null || value == null || EXTRA_FROM.equals(key) || isReservedKey(key)) {
				throw new IllegalArgumentException("Invalid data entry: " + key);
			}
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(from, hasNotification ? new Notification(title, body) : null, data);
		}
	}
}
