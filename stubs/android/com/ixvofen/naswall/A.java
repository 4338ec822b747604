// Stand-in for the NAS offer-wall SDK's obfuscated class com.ixvofen.naswall.A (the name is the SDK's
// own): the SDK jar is not served, so the members its kept component NASWallBatActivity calls are
// written here from that caller. A is the lock-screen wall activity's lifecycle delegate. The
// stand-in has no lock-screen offers to show, so the screen closes as soon as it is created.
package com.ixvofen.naswall;

import android.app.Activity;
import android.util.Log;

public final class A {

	private static final String TAG = "NASWallBat";

	private Activity activity;
	private boolean resumed = false;
	private boolean finishing = false;

	/** Made while the activity is constructed: nothing of the activity is used yet. */
	public A(Activity activity) {
		this.activity = activity;
	}

	/** onCreate: no lock-screen offer to show, so the screen closes. */
	public void a() {
		Log.d(TAG, "no lock-screen offer to show");
		close();
	}

	/** onResume. */
	public void b() {
		resumed = true;
	}

	/** Back pressed: the activity does not close itself on Back, so the delegate closes it. */
	public void c() {
		close();
	}

	/** onPause. */
	public void d() {
		resumed = false;
	}

	/** finish() was called. */
	public void e() {
		finishing = true;
	}

	/** onDestroy: the activity is released. */
	public void f() {
		resumed = false;
		activity = null;
	}

	private void close() {
		if (activity != null && !finishing && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
