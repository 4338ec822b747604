/*
 * Schedules one persisted JobScheduler job for ScheduledJobService that may run no sooner than
 * five seconds later, and can cancel jobs. startScheduler is the entry point: it resets
 * ScheduledJobService.RUNNING_FLAG and then schedules. Scheduling failures and exceptions are only
 * logged and never reach the caller.
 */
package com.valtalio.mkp;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AppCheckScheduler {
    private static final String TAG = AppCheckScheduler.class.getSimpleName();

    private static final int JOB_ID = 1104;
    /**
     * This is a minimum latency, not a repeat period: 5*1000 gives 5000 ms before the job may
     * first run.
     */
    private static final long intervalMillis = 5*1000; // 5 sec

    @TargetApi(Build.VERSION_CODES.O)
    static void scheduleJobs(Context context) {
        Log.v(TAG, "scheduleJobs START...");
        try {
            JobScheduler myJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName componentName = new ComponentName(context, ScheduledJobService.class);
            // The fixed JOB_ID means a new schedule call replaces any pending job with that ID
            // instead of adding another.
            JobInfo myJobInfo = new JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(intervalMillis)
                    .setPersisted(true)
                    .build();

            if (myJobScheduler != null && myJobScheduler.schedule(myJobInfo) == JobScheduler.RESULT_FAILURE) {
                Log.d(TAG, "Unable to schedule the service!");
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "scheduleJobs END...");
    }

    @TargetApi(Build.VERSION_CODES.O)
    static void cancelJobs(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // cancelAll removes every job this app has scheduled, not only JOB_ID.
        scheduler.cancelAll();
    }

    public static void startScheduler(Context context){
        Log.v(TAG, "app install check START~");
        // The flag is reset before scheduling, so it already holds -1 when the job can start.
        ScheduledJobService.RUNNING_FLAG = -1;

        AppCheckScheduler.scheduleJobs(context);
    }
}
