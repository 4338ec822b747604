/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics). The served
 * firebase-analytics is the AndroidX line, whose resources clash with the support library in aapt
 * (NOTES.md "stubs/"). Only what BaseApplication calls: getInstance(Context) and logEvent(String,
 * Bundle). Nothing is sent anywhere: logged events are kept in memory, in order, and can be read
 * with getLoggedEvents() (tests check them there).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";

	// Firebase's rule for event names: 1-40 characters, letters, digits and '_', starting with a letter.
	private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
	private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

	private static FirebaseAnalytics instance = null;
	private static final List<Event> loggedEvents = new ArrayList<>();

	/** One logged event: its name and a copy of its parameters. */
	public static final class Event {
		private final String name;
		private final Bundle params;

		Event(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}

		public String getName() {
			return name;
		}

		public Bundle getParams() {
			return params;
		}

		@Override
		public String toString() {
			return name + " " + params;
		}
	}

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		FirebaseApp.initializeApp(context);
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	/**
	 * Records the event. As Firebase does, an event with an invalid or reserved name is dropped
	 * with a log line instead of being recorded.
	 */
	public void logEvent(String name, Bundle params) {
		if (name == null || !EVENT_NAME.matcher(name).matches() || hasReservedPrefix(name)) {
			Log.w(TAG, "Invalid event name, event dropped: " + name);
			return;
		}
		Bundle copy = params == null ? new Bundle() : new Bundle(params);
		synchronized (loggedEvents) {
			loggedEvents.add(new Event(name, copy));
		}
		Log.d(TAG, "Logging event: " + name + ", params " + copy);
	}

	private static boolean hasReservedPrefix(String name) {
		for (String prefix : RESERVED_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The events logged in this process so far, oldest first. */
	public static List<Event> getLoggedEvents() {
		synchronized (loggedEvents) {
			return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
		}
	}

	/** Forgets the logged events. */
	public static void clearLoggedEvents() {
		synchronized (loggedEvents) {
			loggedEvents.clear();
		}
	}
}
