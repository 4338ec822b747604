/*
 * Gathers device identifiers and properties and keeps the advertising ID in SharedPreferences.
 * getDeviceID picks the IMEI, then a Wi-Fi MAC address, then a placeholder, depending on API level
 * and permission. getEncryptedDeviceID hashes that value with SHA-256. The advertising ID is
 * fetched by initialize on a new thread, or by initializeSync on the caller's thread. It is saved
 * under one key and read back by getAdid, which returns null until a fetch has been saved.
 */
package com.valtalio.mkp;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private static final String PREF_NAME = "valtalio_partner";
    private static final String CURRENT_ADID = "curr_adid";

    public static String getDeviceID(Context context){
        String imei = null;
        // On API 23 and later the IMEI is read only when READ_PHONE_STATE is granted. Otherwise it
        // stays null and the MAC path below is taken.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            imei = getIMEI(context);

        // The empty else binds to the inner if, which keeps the following else attached to this
        // version check. On this branch getMACAddress always returns a string, so the "empdevice"
        // placeholder can be reached only from the older branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // 안드로이드 버전 체크(6.0이후부터는 맥어드레스)
            if(imei == null)
                imei = getMACAddress(); // 맥어드레스로 받아옴
            else ;
        else {
            // On this older path the IMEI is read with no permission check. A null result falls
            // back to the WifiManager MAC address.
            imei = getIMEI(context);   // IMEI 설정값 받아오기
            if(imei == null)
                imei = getMACAddressOld(context); // 맥어드레스로 받아옴
        }


        if(imei == null)
            imei = "empdevice";    // 빈값
        return imei;
    }

    private static String getIMEI(Context context) {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
            imei = telephonyManager.getDeviceId();
        return imei;
    }
    private static String getMACAddressOld(Context context) {
        String address = null;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm != null)
            address = wm.getConnectionInfo().getMacAddress();
        return address;
    }
    private static String getMACAddress() {
        String strMacAddr = "";
        try {
            // Only the interface named wlan0 is used. If none exists, or an exception occurs, the
            // result stays "".
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits plus ':', and the trailing
                        // ':' is removed, so the bytes 0x0A and 0x1B give "0A:1B".
                        macBuilder.append(String.format("%02X:",b));
                    }

                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    strMacAddr = macBuilder.toString();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    /**
     *  SHA-256
     **/
    public static String getEncryptedDeviceID(Context context){
        String encrypted = getDeviceID(context);
        try {
            MessageDigest digest= MessageDigest.getInstance("SHA-256");
            digest.update((encrypted).getBytes("UTF-8"));
            byte byteData[] = digest.digest();
            StringBuffer stringBuf = new StringBuffer();
            for (int i = 0; i < byteData.length; i++)
                stringBuf.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));

            encrypted = stringBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If hashing throws, the unhashed device ID is returned.
        return encrypted;
    }


    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCarrier(Context context) {
        // The default is returned only when there is no telephony service. Otherwise the operator
        // name is returned, which can be empty.
        String carrier = "__no_telephony_service";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            carrier = manager.getNetworkOperatorName();
        }
        return carrier;
    }

    public static int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void initialize(Context context) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on a new
        // thread. initialize returns before the ID is saved, so getAdid may still return null
        // right afterward.
        SetAdidThread setAdidThread = new SetAdidThread(context);
        Thread thread = new Thread(setAdidThread);
        thread.start();
    }

    public static void initializeSync(Context context) {
        // Runs the blocking fetch on the calling thread, so the caller must not be the main
        // thread.
        setAdId(context);
    }

    public static String getAdid(Context context) {
        return getCurrentAdidFromSharedPreferences(context);
    }

    private static class SetAdidThread implements Runnable {
        private Context context;

        public SetAdidThread(Context context) {
            this.context = context;
        }

        public void run() {
            // a potentially  time consuming task
            setAdId(context);
        }
    }

    private static void setAdId(Context context) {
        String adId = "__no_google_play";

        AdvertisingIdClient.Info adInfo = null;
        // Each failure saves a distinct placeholder in place of the ID. After a fetch, getAdid
        // returns either the ID or one of these markers.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = adInfo.getId();
        } catch (IOException e) {
            adId = "__not_support_adid";
        } catch (GooglePlayServicesNotAvailableException e) {
            adId = "__no_google_play";
        } catch (IllegalStateException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            adId = "__error_google_play";
        }

        saveCurrentAdid(context, adId);
    }

    private static void saveCurrentAdid(Context context, String adid) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(CURRENT_ADID, adid);
        editor.apply(); // Commit to storage
    }

    private static String getCurrentAdidFromSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no fetch has been saved yet.
        return pref.getString(CURRENT_ADID, null);
    }

    /**
     * Reads ANDROID_ID from secure settings, independently of the IMEI and MAC lookups above.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
