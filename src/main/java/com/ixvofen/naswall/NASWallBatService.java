/*
 * Runs its base class's setup on create and cleanup on destroy, doing nothing per start command.
 */
package com.ixvofen.naswall;

import android.content.Intent;

public final class NASWallBatService extends aE {

	@Override
	public final void onCreate() {
		super.onCreate();
		a(true);
		a();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(a != null) {
			a.cancel();
			a = null;
		}
		c();
		a(false);
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// 0 equals START_STICKY_COMPATIBILITY.
		return 0;
	}
	
}
