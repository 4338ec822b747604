/*
 * Forwards lifecycle callbacks to a helper built with this activity; onStart and onRestart only
 * call the framework.
 */
package com.ixvofen.naswall;

import android.app.Activity;
import android.os.Bundle;

public final class NASWallBatActivity extends Activity {

	private A helper = new A(this);

	@Override
	public final void finish() {
		// The helper runs before super.finish, ahead of the framework's finishing work.
		helper.e();
		super.finish();
	}

	@Override
	public final void onBackPressed() {
		// Super is not called, so the default back handling never runs here; the helper alone
		// decides.
		helper.c();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.a();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		helper.f();
	}

	@Override
	protected final void onPause() {
		super.onPause();
		helper.d();
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onResume() {
		super.onResume();
		helper.b();
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

}
