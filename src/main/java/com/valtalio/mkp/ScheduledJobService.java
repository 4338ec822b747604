/*
 * Checks for apps installed or updated since the last run and reports matching ad clicks to the ad
 * server, as a JobService for Android O and later. Each run of onStartJob calls
 * checkInstalledApplication, which compares against the PackageManager change sequence stored in
 * default SharedPreferences. For each changed package that has stored click data, it queues a
 * Volley GET and shows a centered toast with the result. The static RUNNING_FLAG counts runs
 * across jobs and caps how often the job reschedules itself; a server response raises it to
 * shorten the remaining runs.
 */
package com.valtalio.mkp;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ChangedPackages;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to handle Oreo JobService implementation
 */

@TargetApi(Build.VERSION_CODES.O)
public class ScheduledJobService extends JobService {
    private static final String TAG = ScheduledJobService.class.getSimpleName();
    private static final String PREF_SEQUENCE = "seq";
    /**
     * Used only in the stop check in onStartJob, where it becomes 600000 (60*1000*10).
     */
    private static final int LIMIT_MINUTES = 10; // 10 minutes running
    /**
     * Shared by every run in the process. It starts at 1 and goes up by one per
     * checkInstalledApplication call. A server response sets it to 110.
     */
    public static int RUNNING_FLAG = 1;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG,"onStartJob");
        /* To check if any new app is installed or not */
        checkInstalledApplication(ValtalioAwards.context, params);
        /* to stop background process after LIMIT_MINUTES exceeds */
        if (RUNNING_FLAG * 5000 > 60*1000*LIMIT_MINUTES) {
            Log.d(TAG,"Bye~~~~~~");
            return false; // dont reschedule
        }
        /* Re-schedule service after Job done */
        AppCheckScheduler.scheduleJobs(ValtalioAwards.context);

        return false; // done: the next run is scheduled above
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG,"onStopJob");
        // Returning false tells JobScheduler not to retry this job when it is stopped early.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void checkInstalledApplication(final Context context, JobParameters params){
        try {
            RUNNING_FLAG++;
            Log.v(TAG,"checkInstalledApplication count : " + RUNNING_FLAG );
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored 0 means no sequence has been saved yet. getChangedPackages then reports
            // changes since boot.
            int sequence = preferences.getInt(PREF_SEQUENCE, 0);
            ChangedPackages changedPackages = context.getPackageManager().getChangedPackages(sequence);
            // getChangedPackages returns null when nothing changed since the given sequence, so
            // the stored sequence stays as it is.
            if (changedPackages != null) {
                // The new sequence is saved before the packages are handled, so each change is
                // seen by one run only.
                preferences.edit().putInt(PREF_SEQUENCE, changedPackages.getSequenceNumber()).apply();
                // On the first run the stored value is 0, so only the sequence is recorded.
                // Packages changed before that are never reported.
                if (sequence > 0) {
                    for(String packageName: changedPackages.getPackageNames()){
                        Log.v(TAG,"PACKAGE NAME : " +packageName);
                        String clickData = AppInstallCheckReceiver.getClickData(context, packageName);
                        if (clickData != null && !clickData.trim().equals("")) {
                            Log.v(TAG, "check app install / update click data : " + clickData);
                            // Click data must hold at least eight ';'-separated fields, indexes 0
                            // to 7. With fewer, the array access throws, the outer catch logs it,
                            // and the rest of this run's packages are skipped.
                            String clickParams[] = clickData.split(";");
                            StringBuffer installUrl = new StringBuffer("https://ad.example/app/common/install.php").append("?aid=").append(clickParams[0])
                                    .append("&ad_type=").append(clickParams[1]).append("&mid=").append(clickParams[2]).append("&uid=")
                                    .append(clickParams[3]).append("&c_adid=").append(clickParams[4]).append("&p_adid=").append(clickParams[4])
                                    .append("&puid=").append(clickParams[5]).append("&puid2=").append(clickParams[6]).append("&pkg=").append(clickParams[7])
                                    .append("&andId=").append(DeviceInfo.getAndroidId(context));
                            // Volley runs the request asynchronously. The job has already returned
                            // by the time a listener fires, and the listeners use the context
                            // captured here.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,  installUrl.toString(), (JSONObject) null,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                // ResultCode 10 gives the installed-confirmed toast.
                                                // Any other code, or a response without ResultCode
                                                // (JSONException), gives the already-installed
                                                // toast.
                                                if (response.getInt("ResultCode") == 10) {
                                                    displayToast(context, "설치확인 되었습니다.");
                                                }
                                                else{
                                                    displayToast(context, "이미 설치하신 이력이 있는 기기입니다.");
                                                }
                                            } catch (JSONException e) {
                                                displayToast(context, "이미 설치하신 이력이 있는 기기입니다.");
                                                e.printStackTrace();
                                            }
                                            // Any parsed response, whatever its code, moves the
                                            // counter close to the limit.
                                            RUNNING_FLAG = 110;
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On network errors the counter is left alone, so the
                                            // job keeps its full run budget.
                                            displayToast(context, "통신 에러가 발생하였습니다.\n통신상태를 확인한 후 다시 시도 부탁드립니다.");
                                        }
                                    });

                            VolleySingleton.getInstance(context).getRequestQueue().add(request);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /* For JOB Scheduler only */
    private void displayToast(Context context, String message){
        Toast toast = Toast.makeText(context,message,Toast.LENGTH_LONG);
        // Centered so the message stands out, since the job may post it while another app is in
        // front.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
