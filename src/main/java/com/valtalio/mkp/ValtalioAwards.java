/*
 * Static entry point of the offerwall. init stores the context and device ids and starts a
 * background wait for the advertising id. showAd, showSpecialAd and showMission each validate the
 * user and device, then open their dialog behind a progress dialog. The dialogs read context,
 * resultCallback and the ids from these static fields, so init must run before any show call.
 * Failures reach the caller's ResultCallback as AlertCode.FAIL with codes 1 to 4.
 */
package com.valtalio.mkp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

public class ValtalioAwards {
    private static final String TAG = "ValtalioAwards";

    public enum AlertCode {
        SUCCESS, FAIL, CLOSE
    }

    public interface ResultCallback {
        /**
         * resultMsg is a five-slot array; on a validation failure only slot 0 is filled, with the
         * reason text.
         */
        void onCallback(AlertCode alertCode, int resultCode, String[] resultMsg, Context context);
    }

    /**
     * Stored by init; the progress dialogs and all ad dialogs are created with this context.
     */
    public static Context context;

    private static String userId;
    private static String deviceId;
    private static String googleAdId;
    private static String encriptDeviceId;

    public static ResultCallback resultCallback;

    /**
     * The advertising id is fetched on another thread, so googleAdId stays null until
     * InitializeRunnble finishes. A show call made before then fails validation with code 3.
     */
    public static void init(Context context) {
        ValtalioAwards.context = context;

        DeviceInfo.initialize(context);
        deviceId = DeviceInfo.getDeviceID(context);
        encriptDeviceId = DeviceInfo.getEncryptedDeviceID(context);
        new Thread(new InitializeRunnble(context)).start();
    }

    public static void showAd(String userid, ResultCallback resultCallbackIn) {
        // The callback is stored before validation because checkValidation reports through it. The
        // progress dialog is dismissed once the ad dialog's window is shown.
        userId = userid;
        resultCallback = resultCallbackIn;
        String[] OutMessage = new String[5];

        //유효성 체크 s//
        if(checkValidation(userId, OutMessage)){
            return;
        }
        //유효성 체크 e//

        final ProgressDialog dialog = ProgressDialog.show(context, "", "로딩중입니다.");
        ValtalioAdDialog alert = new ValtalioAdDialog(context, userId, googleAdId, deviceId);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public static void showSpecialAd(String userid, ResultCallback resultCallbackIn) {
        userId = userid;
        resultCallback = resultCallbackIn;
        String[] OutMessage = new String[5];

        //유효성 체크 s//
        if(checkValidation(userId, OutMessage)){
            return;
        }
        //유효성 체크 e//

        final ProgressDialog dialog = ProgressDialog.show(context, "", "로딩중입니다.");
        ValtalioSpecialAdDialog alert = new ValtalioSpecialAdDialog(context, userId, googleAdId, deviceId);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Returns true when showing must stop, after reporting FAIL with a code. Code 1 is a blank
     * user id, 2 a blank device id, 3 a blank advertising id or one containing google, and 4 a
     * hardware name containing nox, vbox or bluestacks in any letter case. The checks run in that
     * order and only the first failure is reported.
     */
    private static boolean checkValidation(String userid, String[] OutMessage){
        String hardware = Build.HARDWARE;
        if(userid == null || userid.trim().equals("")){
            OutMessage[0] = "사용자정보 없음";
            resultCallback.onCallback(AlertCode.FAIL, 1, OutMessage, context);
            return true;
        }
        if(deviceId == null || deviceId.trim().equals("")){
            OutMessage[0] = "기기정보 없음";
            resultCallback.onCallback(AlertCode.FAIL, 2, OutMessage, context);
            return true;
        }
        if(googleAdId == null || googleAdId.trim().equals("") || googleAdId.contains("google")){
            OutMessage[0] = "구글 id 없음";
            resultCallback.onCallback(AlertCode.FAIL, 3, OutMessage, context);
            return true;
        }
        if(hardware.toLowerCase().contains("nox") || hardware.toLowerCase().contains("vbox") || hardware.toLowerCase().contains("bluestacks")){
            OutMessage[0] = "에뮬레이터 사용유저";
            resultCallback.onCallback(AlertCode.FAIL, 4, OutMessage, context);
            return true;
        }
        return false;
    }

    public static void showMission(String userid, ResultCallback resultCallbackIn){
        userId = userid;
        resultCallback = resultCallbackIn;
        String[] OutMessage = new String[5];

        //유효성 체크 s//
        if(checkValidation(userId, OutMessage)){
            return;
        }
        //유효성 체크 e//

        final ProgressDialog dialog = ProgressDialog.show(context, "", "로딩중입니다.");
        ValtalioMissionDialog alert = new ValtalioMissionDialog(context, userId, googleAdId, deviceId);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public static void installCheck(String type, String inMiid, String package_name, String aid) {
        // type must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException before any click is recorded.
        int adType = Integer.parseInt(type);
        AppInstallCheckReceiver.setClick(context, inMiid, adType, aid, userId, googleAdId, encriptDeviceId, deviceId, package_name);
    }


    private static class InitializeRunnble implements Runnable {
        private Context context;

        public InitializeRunnble(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Polls every 100 ms, up to 100 times or about ten seconds. It then stores whatever
            // getAdid returns, which is still null if the id never arrived.
            int count = 100;
            int i = 0;
            while (DeviceInfo.getAdid(context) == null && i < count) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the counter still advances, so interrupting
                    // the thread does not end the wait early.
                    e.printStackTrace();
                }
                i++;
            }

            googleAdId = DeviceInfo.getAdid(this.context);
        }
    }
}
