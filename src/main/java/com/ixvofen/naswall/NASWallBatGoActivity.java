/*
 * Defers launching a redirect Intent until the device is unlocked. onCreate reads the rurl extra
 * and, if the keyguard is up, registers user-present and screen-off receivers. onResume and the
 * user-present receiver each launch once unlocked, sharing the finished flag so the first of them
 * launches and the other just finishes. Screen off sets finished without launching. parseRedirect
 * strips the selector and URI-grant flags and refuses this app's non-exported activities.
 */
package com.ixvofen.naswall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.net.URISyntaxException;

public final class NASWallBatGoActivity extends Activity {

	/**
	 * Set once a launch was attempted or the screen turned off; later unlock events then only
	 * finish.
	 */
	private boolean finished = false;
	private String redirectUrl = "";
 
	private UserPresentReceiver unlockReceiver = null;
    private ScreenOffReceiver screenOffReceiver = null;
     
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        Bundle extras = getIntent().getExtras();
        // getExtras returns null if the starting intent has no extras, so one must be present.
        redirectUrl = extras.getString("rurl");
         
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
         
        boolean isScreenLocked = keyguardManager.inKeyguardRestrictedInputMode();
         
        // Receivers exist only when started locked, which is why onDestroy null-checks each.
        if(isScreenLocked) {
                unlockReceiver = new UserPresentReceiver();
                screenOffReceiver = new ScreenOffReceiver();
        		registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }
     
    @Override
    protected final void onDestroy() {
        // The fields are nulled after unregistering so they no longer refer to released receivers.
        if(unlockReceiver != null) {
                unregisterReceiver(unlockReceiver);
                unlockReceiver = null; 
        }
         
        if(screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
                screenOffReceiver = null; 
        }
         
        super.onDestroy();
    }
 
    @Override
    protected final void onPause() {
        super.onPause();
    }
     
    @Override
    protected final void onResume() {
        super.onResume();
         
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isScreenLocked = keyguardManager.inKeyguardRestrictedInputMode();
         
        // While locked nothing happens here; the user-present receiver handles the later unlock.
        if(!isScreenLocked) {
                if(!finished) {
                        // Set before launching so the receiver path cannot launch a second time.
                        finished = true;
                         
                        // A malformed or null URI or a missing handler is swallowed; the activity
                        // still finishes.
                        try {
                                Intent intent = parseRedirect(redirectUrl);
                                if(intent != null) startActivity(intent);
                        } catch(Exception e) {}
                         
                        finish();
                } else {
                        finish();
                }
        }
    }

    private Intent parseRedirect(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        // Clearing the selector makes resolution below use this intent itself, not a selector that
        // could resolve elsewhere.
        intent.setSelector(null);
        // The launched target gets no URI access through this intent; e.g. flags 0x10000001 lose
        // the read bit 0x1 and keep 0x10000000.
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        // Null when nothing resolves; the intent is then still returned.
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        // This app's non-exported activities are refused, so the redirect cannot open them.
        if (info != null && getPackageName().equals(info.packageName) && !info.exported) {
            return null;
        }
        return intent;
    }
     
    final class ScreenOffReceiver extends BroadcastReceiver {
 
		private NASWallBatGoActivity activity;

		private ScreenOffReceiver() {
			this.activity = NASWallBatGoActivity.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Marking finished first makes any later unlock path finish without launching.
			activity.finished = true;
			activity.finish();
		}

    }
     
    final class UserPresentReceiver extends BroadcastReceiver {

		private NASWallBatGoActivity activity;

		private UserPresentReceiver() {
			this.activity = NASWallBatGoActivity.this;
		}

		@Override
        public final void onReceive(Context context, Intent intent) {
			// The broadcast is ignored while the keyguard still restricts input.
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			boolean isScreenLocked = keyguardManager.inKeyguardRestrictedInputMode();		             
			if(!isScreenLocked) {
                // Mirrors onResume: whichever path sees the unlock first launches, the other only
                // finishes.
                if(!activity.finished) {
                	activity.finished = true;
                     
                    try {
                    	Intent i = activity.parseRedirect(activity.redirectUrl);
                        if(i != null) activity.startActivity(i);
                    } catch(Exception e) {}
                     
                    activity.finish();
                } else {
                    activity.finish();
                }
			}
        }

    }
    
}
