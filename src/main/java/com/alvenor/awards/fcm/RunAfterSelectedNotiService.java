/*
 * Handles a tap on a posted notification by opening the right screen. It copies the incoming
 * intent so the message and type extras travel along. It then checks which of the app's activities
 * is on top of a task. If one other than IntroActivity is showing, TabsActivity gets the extras
 * directly; otherwise IntroActivity starts so it can load configuration first. The service stops
 * itself after starting either activity.
 */
package com.alvenor.awards.fcm;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.intro.IntroActivity;

import java.util.List;

public class RunAfterSelectedNotiService extends Service {

	private String topActivityName;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			try {
				// Cloning keeps the extras while the class and flags are replaced. NEW_TASK is
				// needed because an activity is being started from a service context.
				Intent i = (Intent) intent.clone();
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                topActivityName = getTopActivityName();

				if(topActivityName != null && !"".equals(topActivityName) && !topActivityName.contains(IntroActivity.class.getSimpleName())) {
					i.setClass(this, TabsActivity.class);
					startActivity(i);
					stopSelf();
				} else {
					i.setClass(this, IntroActivity.class);
					startActivity(i);
					stopSelf();
				}

			} catch (Exception e) {
				e.printStackTrace();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

    /**
     * Returns the class name of the top activity in the first running task that belongs to this
     * package, or "" when none matches or the query throws.
     */
    private String getTopActivityName(){
		String sClassName = "";
		try {
			ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo task : taskInfo) {
				if (this.getPackageName().equals(task.topActivity.getPackageName())){
					sClassName = new String(task.topActivity.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			return "";
		}

		if(sClassName == null) {
			sClassName = "";
		}

		return sClassName;
	}

}
