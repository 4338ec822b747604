// Stand-in for the Tapjoy SDK's com.tapjoy.Tapjoy: the Tapjoy SDK is not served in a form this build
// can use, so the members AdsTapjoyFragment calls are written here from that caller. It is an ad SDK
// with no ads to show: connect succeeds, the user id and level are kept, placements answer with no
// content, nothing is earned and the currency balance is 0. Callbacks run on the main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public final class Tapjoy {

	private static final String TAG = "Tapjoy";

	/** Name of the virtual currency reported by the balance answer. */
	static final String CURRENCY_NAME = "Points";

	private static volatile boolean connected = false;
	private static Context appContext;
	private static String sdkKey;
	private static Hashtable<String, ?> connectFlags;
	private static String gcmSender;
	private static boolean debugEnabled = false;
	private static String userId;
	private static int userLevel = -1;
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);
	private static TJEarnedCurrencyListener earnedCurrencyListener;

	private Tapjoy() {
	}

	static void postToMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static void log(String tag, String message) {
		if (debugEnabled) {
			Log.d(tag, message);
		}
	}

	public static boolean isConnected() {
		return connected;
	}

	/**
	 * Connects with the app's SDK key. Returns false (and reports a failure) without a context or key;
	 * otherwise the SDK counts as connected when onConnectSuccess runs.
	 */
	public static boolean connect(Context context, String key, Hashtable<String, ?> flags,
			final TJConnectListener listener) {
		if (context == null || TextUtils.isEmpty(key)) {
			Log.w(TAG, "connect: missing context or SDK key");
			postToMain(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onConnectFailure();
					}
				}
			});
			return false;
		}
		appContext = context.getApplicationContext();
		sdkKey = key;
		connectFlags = flags;
		if (context instanceof Activity) {
			activity = new WeakReference<Activity>((Activity) context);
		}
		postToMain(new Runnable() {
			@Override
			public void run() {
				connected = true;
				log(TAG, "connected");
				if (listener != null) {
					listener.onConnectSuccess();
				}
			}
		});
		return true;
	}

	public static void setGcmSender(String senderId) {
		gcmSender = senderId;
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void setActivity(Activity current) {
		activity = new WeakReference<Activity>(current);
	}

	public static void onActivityStart(Activity started) {
		if (started != null) {
			activity = new WeakReference<Activity>(started);
		}
	}

	public static void onActivityStop(Activity stopped) {
		if (stopped != null && activity.get() == stopped) {
			activity = new WeakReference<Activity>(null);
		}
	}

	public static void setUserID(String id) {
		userId = id;
		log(TAG, "user id set");
	}

	public static void setUserLevel(int level) {
		userLevel = level;
	}

	public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
		return new TJPlacement(placementName, listener);
	}

	/** Kept for earnings; the stand-in shows no ads, so it is never called. */
	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
		earnedCurrencyListener = listener;
	}

	/** Answers on the main looper: balance 0 when connected, a failure otherwise. */
	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (connected) {
					listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, 0);
				} else {
					listener.onGetCurrencyBalanceResponseFailure("Tapjoy SDK is not connected");
				}
			}
		});
	}
}
