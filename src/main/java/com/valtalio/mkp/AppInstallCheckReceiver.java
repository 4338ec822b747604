/*
 * Records ad click data in SharedPreferences and reports a matching install to a server when a
 * package is installed, showing the outcome as a toast. setClick appends one record per click.
 * Each record holds nine ';'-separated fields: aid, ad type, mid, uid, creative id, two partner
 * values, package name and click time. Records are joined by '/'. Every load goes through
 * clearExpiredRecord, which drops records older than 24 hours. When an install arrives,
 * getClickData removes the matching record before the request is sent, so a stored record is
 * reported at most once.
 */
package com.valtalio.mkp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallCheckReceiver extends BroadcastReceiver {
    private static final String TAG = AppInstallCheckReceiver.class.getSimpleName();

    private static final String PREFS_NAME = "valtalio_awards_prefs"; // 쉐어드 영역명
    /**
     * This one key holds the whole '/'-joined record string.
     */
    private static final String PRFS_KEY = "valtalio_awards_click"; // 키값

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive execute......");
        String action = intent.getAction();

        // Both actions lead to the same lookup. A package with no stored record yields null, and
        // nothing is sent.
        if(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_INSTALL) ||  // 설치
                action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED)) { // 패키지 추가
            String packageName = getPackageName(intent);    // 설치한 패키지명

            String clickData = getClickData(context, packageName);

            // Fields are read by position in the order setClick writes them. Index 4 fills both
            // c_adid and p_adid, and the click time at index 8 is not sent.
            if(clickData != null && !clickData.trim().equals("")) {
                String[] tempClickData = clickData.split(";");
                StringBuffer requestURL = new StringBuffer("https://ads.example/app/common/install.php")
                        .append("?aid=").append(tempClickData[0])
                        .append("&ad_type=").append(tempClickData[1])
                        .append("&mid=").append(tempClickData[2])
                        .append("&uid=").append(tempClickData[3])
                        .append("&c_adid=").append(tempClickData[4])
                        .append("&p_adid=").append(tempClickData[4])
                        .append("&puid=").append(tempClickData[5])
                        .append("&puid2=").append(tempClickData[6])
                        .append("&pkg=").append(tempClickData[7])
                        .append("&andId=").append(DeviceInfo.getAndroidId(context));


                // Volley calls these listeners asynchronously after onReceive has returned. The
                // captured context is used only for the toasts.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, requestURL.toString(), (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Only ResultCode 10 counts as confirmed. Any other code, or a
                                    // response without that key, shows the already-installed
                                    // message.
                                    if(response.getInt("ResultCode") == 10)
                                        displayToast(context, "설치확인 되었습니다.");
                                    else
                                        displayToast(context, "이미 설치하신 이력이 있는 기기입니다.");
                                } catch (JSONException e) {
                                    displayToast(context, "이미 설치하신 이력이 있는 기기입니다.");
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any Volley error shows the connection-error message. The record
                                // was already removed from storage by getClickData, so it is not
                                // retried.
                                displayToast(context, "통신 에러가 발생하였습니다.\n통신상태를 확인한 후 다시 시도 부탁드립니다.");
                            }
                        });

                VolleySingleton.getInstance(context).getRequestQueue().add(jsonObjectRequest);
            }
        }
    }

    private void displayToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void setClick(Context context, String aid, int adType, String mid, String uid, String cAdid, String puid, String puid2, String pckName) {
        // A null or blank uid is stored as the placeholder "__". No field may contain ';' or '/',
        // because those are the separators.
        uid = (uid == null || uid.trim().equals("")) ? "__" : uid;
        // Loading first prunes expired records, so every save also discards clicks older than 24
        // hours. Starting from an empty store, the saved string is "/" followed by
        // "a;1;m;__;c;p;q;com.x;<time>;". The leading empty segment is skipped when the string is
        // split.
        String nowClickData = loadClickData(context) + "/" // 앞에 값들과 구분하기 위함
                + aid + ";"            // aid
                + adType + ";"         // 광고타입
                + mid + ";"            // mid
                + uid + ";"            // uid
                + cAdid + ";"          // 광고물소재id
                + puid + ";"           // 파트너사 고유값
                + puid2 + ";"          // 파트너사 고유값2
                + pckName + ";"        // 앱 패키지명
                + getNowTime() + ";"   // 클릭한 현재시간
                ;
        saveCheckData(context, nowClickData);
    }

    /**
     * Returns the last record whose package field equals packageName, or null. Every matching
     * record is dropped and the rest is written back, so the store is saved, and pruned, even when
     * nothing matches.
     */
    protected static String getClickData(Context context, String packageName) {
        StringBuffer result = new StringBuffer();
        String allClickData = loadClickData(context);
        String[] clickDataList = allClickData.split("/");

        String removeData = null;
        for(String clickData : clickDataList) {
            if(clickData == null || clickData.trim().equals(""))
                continue;

            // Every non-empty record needs at least eight fields here, or indexing [7] throws.
            if(clickData.split(";")[7].equals(packageName))
                removeData = clickData;
            else {
                result.append(clickData);
                result.append("/");
            }
        }

        // 기존에 있던 내역 삭제하여 새로 저장
        saveCheckData(context, result.toString());

        return removeData;
    }


    protected static String loadClickData(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String allList = pref.getString(PRFS_KEY, ""); // 저장된 정보 가져오기
        // Pruning here only affects the returned string. The stored value changes only when a
        // caller saves.
        return clearExpiredRecord(allList);
    }

    // 24시간 지난 값들은 초기화 시켜줌
    protected static String clearExpiredRecord(String clickData) {
        if(clickData == null || clickData.trim().equals(""))
            return "";

        StringBuffer result = new StringBuffer();
        String[] clickDataList = clickData.split("/");
        for(String data : clickDataList) {
            if(data == null || data.trim().equals(""))
                continue;

            String[] split = data.split(";");
            // A time that fails to parse makes isValid return false, so that record is dropped.
            String clickTime = split[8];
            if(isValid(clickTime)) {
                result.append(data);
                result.append("/");
            }
        }
        return result.toString();
    }

    private static boolean isValid(String clickTime) {
        long nowTime;
        long clickMillis;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            Date clickDate = sdf.parse(clickTime);
            nowTime = new Date().getTime(); //getTime() 현재 시간을 밀리세컨으로 가져온다.
            clickMillis = clickDate.getTime(); //getTime() 특정일에 대한 밀리세컨 시간

        } catch (ParseException e) {
            e.printStackTrace();

            return false;
        }

        // 1000*60*60*24 is 86,400,000 ms, which fits in an int. A click 23 hours old gives
        // 82,800,000 and is kept, while 25 hours gives 90,000,000 and is dropped. A future time
        // gives a negative difference and is kept.
        return ( (nowTime-clickMillis) <= (1000*60*60*24) );
    }

    private static void saveCheckData(Context context, String val) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PRFS_KEY, val);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following loadClickData sees the new value.
        editor.apply(); // Commit to storage
    }


    /**
     * The part after the last ':' is the name, so "package:com.x" gives "com.x". intent.getData()
     * must be non-null.
     */
    private static String getPackageName(Intent intent) {
        // package:<패키지명> 형식에서 패키지명만 추출
        String[] parts = intent.getData().toString().split(":");
        return parts[parts.length-1].trim();
    }

    /**
     * The pattern and locale match isValid, so stored times parse back. Both use the device's
     * default time zone.
     */
    private static String getNowTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        Date currentTime = Calendar.getInstance().getTime();
        return format.format(currentTime);
    }
}
