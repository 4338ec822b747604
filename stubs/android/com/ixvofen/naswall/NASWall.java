// Stand-in for the NAS offer-wall SDK's com.ixvofen.naswall.NASWall: the SDK jar is not served (only
// its kept entry components NASWallBatActivity/NASWallBatGoActivity/NASWallBatService are in the
// sources), so the members AdsNasFragment calls are written here from that caller. There is no offer
// server behind it: open() keeps the user key and shows a plain wall dialog that says there are no
// offers; closing it (its Close button, Back, or a dismiss) calls the OnCloseListener on the main
// looper, after open() has returned, so the listener the fragment sets right after open() is the one
// told.
package com.ixvofen.naswall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class NASWall {

	private static final String TAG = "NASWall";

	/** Told when the wall closes. */
	public interface OnCloseListener {
		void OnClose();
	}

	private static Context appContext;
	private static boolean initFlag;
	private static String userKey;
	private static OnCloseListener onCloseListener;
	private static AlertDialog wall;

	private NASWall() {
	}

	/** Prepares the SDK for the app; the flag is the one the app passes (false). */
	public static void init(Activity activity, boolean flag) {
		if (activity == null) {
			throw new IllegalArgumentException("NASWall.init: activity is null");
		}
		appContext = activity.getApplicationContext();
		initFlag = flag;
	}

	/** Shows the wall for the user key on top of the activity. */
	public static void open(Activity activity, String key) {
		if (activity == null) {
			throw new IllegalArgumentException("NASWall.open: activity is null");
		}
		if (appContext == null) {
			appContext = activity.getApplicationContext();
		}
		userKey = key;

		// Only one wall at a time: a previous one goes away without reporting a close, so its
		// listener cannot act on the new wall's host.
		if (wall != null) {
			wall.setOnDismissListener(null);
			if (wall.isShowing()) {
				wall.dismiss();
			}
			wall = null;
		}

		if (activity.isFinishing()) {
			Log.w(TAG, "open: activity is finishing, the wall closes at once");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyClose();
				}
			});
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("NAS Wall")
				.setMessage("No offers available.")
				.setPositiveButton("Close", null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (wall == dialog) {
					wall = null;
				}
				notifyClose();
			}
		});
		wall = dialog;
		dialog.show();
	}

	public static void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	private static void notifyClose() {
		OnCloseListener listener = onCloseListener;
		if (listener != null) {
			listener.OnClose();
		}
	}
}
