// Stand-in for the NAS offer-wall SDK's obfuscated class com.ixvofen.naswall.aE (the name is the SDK's
// own): the SDK jar is not served, so the members its kept component NASWallBatService (a subclass)
// calls are written here from that caller. aE is the lock-screen service base: while running it
// opens the lock-screen wall activity (NASWallBatActivity) each time the screen goes off.
package com.ixvofen.naswall;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.util.Timer;

public abstract class aE extends Service {

	/** Timer of the SDK's periodic work; the subclass cancels and clears it in onDestroy. The stand-in
	 * schedules no periodic work, so it stays null unless a subclass sets it. */
	protected Timer a;

	private static volatile boolean running = false;

	private BroadcastReceiver screenOffReceiver;

	/** Not a bound service. */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Records whether the lock-screen service runs. */
	protected final void a(boolean isRunning) {
		running = isRunning;
	}

	/** Starts watching the screen: when it goes off, the lock-screen wall activity is opened. */
	protected final void a() {
		if (screenOffReceiver != null) {
			return;
		}
		screenOffReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!running) {
					return;
				}
				Intent lock = new Intent(context, NASWallBatActivity.class);
				lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(lock);
			}
		};
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/** Stops watching the screen. */
	protected final void c() {
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
	}
}
