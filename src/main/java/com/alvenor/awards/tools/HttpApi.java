/*
 * Wraps each backend call as a static method that picks an HTTP method, a request tag and a URL,
 * builds a string-to-string field map where the call needs one, and hands everything to the
 * inherited sendMessage overloads. Results reach callers through a ResponseSuccessListener and, in
 * the overloads that take one, a ResponseErrorListener. The profile call is routed through
 * MeResponseSuccessListener, which copies account fields from the response into default
 * SharedPreferences before the caller's listener runs, so those preference values stay unset until
 * a me call has succeeded. One call skips sendMessage and uses HttpConnectManager directly with a
 * Bearer header.
 */
package com.alvenor.awards.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenor.awards.R;
import com.alvenor.awards.fcm.MyFirebaseInstanceIDService;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.StringUtil;
import com.alvenor.awards.utils.network.HttpConnectManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and each request is set up by one sendMessage
 * or HttpConnectManager call.
 */
public class HttpApi extends DefaultHttpApi {

    public static void config(final Context context, ResponseSuccessListener successListener) {
        // Passes a null error listener, so failures are handled however sendMessage treats a
        // missing one.
        config(context, successListener, null);
    }

    public static void config(final Context context, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        sendMessage(context, Request.Method.GET, "config", "https://vote-api.example:50012/api/init/config", successListener, errorListener);
    }

    public static void winner(final Context context, ResponseSuccessListener successListener) {
        sendMessage(context, Request.Method.GET, "winner", "https://vote-api.example:50012/api/candidate/winner", successListener);
    }

    public static void candidate(final Context context, String sort, String seasonType, String awardType, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        // The path is filled in the order sort, awardType, seasonType, which differs from the
        // parameter order; for example sort "rank", awardType "A", seasonType "S" yields
        // .../sort/rank/award/A/season/S.
        sendMessage(context, Request.Method.GET, "candidate", String.format("https://vote-api.example:50012/api/candidate/sort/%s/award/%s/season/%s", sort, awardType, seasonType), successListener, errorListener);
    }

    public static void vote(final Context context, int canIdx, String awardType, String seasonType, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        // The map holds only strings, so the candidate index is sent as its decimal text, for
        // example 42 becomes "42".
        params.put("CandidateID", Integer.toString(canIdx));
        params.put("AwardType", awardType);
        params.put("SeasonType", seasonType);
        sendMessage(context, Request.Method.POST, "vote", "https://vote-api.example:50012/api/vote", params, successListener);
    }

    public static void me(final Context context, ResponseSuccessListener successListener) {
        // The caller's listener is wrapped so the profile fields are saved to preferences before
        // it is called.
        sendMessage(context, Request.Method.GET, "me", "https://vote-api.example:50012/api/user/me", new MeResponseSuccessListener(context, successListener));
    }

    public static void me(final Context context, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        sendMessage(context, Request.Method.GET, "me", "https://vote-api.example:50012/api/user/me", new MeResponseSuccessListener(context, successListener), errorListener);
    }

    public static void isCharge(final Context context, ResponseSuccessListener successListener) {
        sendMessage(context, Request.Method.GET, "isCharge", "https://vote-api.example:50012/api/charge/ischarge", successListener);
    }

    public static void showChargeButton(final Context context, ResponseSuccessListener successListener) {
        sendMessage(context, Request.Method.GET, "showChargeButton", "https://vote-api.example:50012/api/charge/button", successListener);
    }

    public static void purchase(final Context context, String orderId, String productId, String purchaseToken, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("OrderID", orderId);
        params.put("SKU", productId);
        params.put("Token", purchaseToken);
        // The literal 1 is the value of Volley's Request.Method.POST; this overload also passes
        // three extra arguments (true, null, false) whose effect is decided inside DefaultHttpApi.
        sendMessage(context, 1, "purchase", "https://vote-api.example:50012/api/charge/inapp/android", params, successListener, errorListener, true, null, false);
    }

    public static void exchangeFanpoint(final Context context, long count, String toMail, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        // The long count is sent as decimal text, for example 1500 becomes "1500".
        params.put("num", Long.toString(count));
        params.put("mail", toMail);
        // The request tag here is "exchangeFanpoint2" rather than the method name.
        sendMessage(context, Request.Method.POST, "exchangeFanpoint2", "https://vote-api.example:50012/api/charge/fanpoint/vote", params, successListener);
    }

    public static void donatePoint(final Context context, String userCode, String count, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("targetUserCode", userCode);
        // The point count arrives as a String and is sent exactly as given, with no numeric check
        // here.
        params.put("giftPoint", count);
        sendMessage(context, Request.Method.POST, "donatePoint", "https://vote-api.example:50012/api/charge/gift", params, successListener);
    }

    public static void terms(final Context context, boolean isLoginScreen, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        // The boolean is encoded as "Y" for true and "N" for false.
        params.put("IsLoginScreen", isLoginScreen ? "Y" : "N");
        sendMessage(context, Request.Method.GET, "terms", "https://vote-api.example:50012/api/user/terms", params, successListener);
    }

    public static void signUpEmail(final Context context, String authNumber, String email, String password, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mail", email);
        params.put("Password", password);
        params.put("AuthNumber", authNumber);
        // The same CountryType, DeviceType and RegID fields are added in signUpEmail, loginEmail
        // and loginExternal.
        params.put("CountryType", LocaleUtil.getLanguage());
        params.put("DeviceType", "android");
        // RegID is the result of MyFirebaseInstanceIDService.getToken() passed to StringUtil.evl
        // with "Empty" as its second argument.
        params.put("RegID", StringUtil.evl(MyFirebaseInstanceIDService.getToken(), "Empty"));
        sendMessage(context, Request.Method.POST, "signUpEmail", "https://vote-api.example:50012/api/user/normal", params, successListener);
    }

    public static void loginEmail(final Context context, String email, String password, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mail", email);
        params.put("Password", password);
        params.put("CountryType", LocaleUtil.getLanguage());
        params.put("DeviceType", "android");
        params.put("RegID", StringUtil.evl(MyFirebaseInstanceIDService.getToken(), "Empty"));
        sendMessage(context, Request.Method.POST, "loginEmail", "https://vote-api.example:50012/api/user/normal/mail", params, successListener);
    }

    /**
     * Unlike the other calls, the target URL comes from the caller instead of being fixed here.
     */
    public static void loginExternal(final Context context, String url, String userId, String crowd, String email, ResponseSuccessListener successListener) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ExternalID", userId);
        param.put("ExternalType", crowd);
        param.put("Mail", email);
        param.put("CountryType", LocaleUtil.getLanguage());
        param.put("DeviceType", "android");
        param.put("RegID", StringUtil.evl(MyFirebaseInstanceIDService.getToken(), "Empty"));
        sendMessage(context, Request.Method.POST, "loginExternal", url, param, successListener);
    }

    public static void isMemberExternal(final Context context, String userId, String crowd, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("ExternalID", userId);
        params.put("ExternalType", crowd);
        sendMessage(context, Request.Method.POST, "isMemberExternal", "https://vote-api.example:50012/api/user/external/info", params, successListener);
    }

    public static void naverAuth(final Context context, final String token, final ResponseSuccessListener successListener) {
        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + token);
        // Bypasses sendMessage: a header map is set on the HttpConnectManager instance for this
        // context and a GET goes to an external profile endpoint with the token as a Bearer
        // credential.
        HttpConnectManager.getInstance(context).setHeader(header).GzipJsonGetRequest("naverAuth", "https://openapi.naver.com/v1/nid/me", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A null listener is allowed; the response is then dropped.
                if (successListener != null) {
                    successListener.onResponse(response);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures never reach the caller: a fixed alert is shown and no callback runs, so
                // a caller waiting on a result is left without one.
                AlertDialogManager.showAlertDialog(context, R.string.alert_error_naver_auth);
            }

        });
    }

    public static void withdraw(final Context context, ResponseSuccessListener successListener) {
        // Sent as a DELETE with no field map; the server identifies the account from whatever
        // sendMessage attaches.
        sendMessage(context, Request.Method.DELETE, "withdraw", "https://vote-api.example:50012/api/user/delete", successListener);
    }

    public static void whiteAddress(final Context context, ResponseSuccessListener successListener) {
        sendMessage(context, Request.Method.GET, "whiteAddress", "https://vote-api.example:50012/api/init/mail", successListener);
    }

    public static void requestEmailAuthCode(final Context context, String mail, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mail", mail);
        sendMessage(context, Request.Method.POST, "requestEmailAuthCode", "https://vote-api.example:50012/api/mail/auth/send", params, successListener, errorListener);
    }

    public static void confirmEmailAuthCode(final Context context, String mail, String authNumber, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mail", mail);
        params.put("AuthNumber", authNumber);
        sendMessage(context, Request.Method.POST, "confirmEmailAuthCode", "https://vote-api.example:50012/api/mail/auth/confirm", params, successListener);
    }

    public static void countryCode(final Context context, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        sendMessage(context, Request.Method.GET, "countryCode", "https://vote-api.example:50012/api/sms/countrycode", successListener, errorListener);
    }

    public static void requestSmsAuthCode(final Context context, int countryCodeId, String phoneNumber, ResponseSuccessListener successListener, ResponseErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("CountryCodeID", Integer.toString(countryCodeId));
        params.put("PhoneNumber", phoneNumber);
        sendMessage(context, Request.Method.POST, "requestSmsAuthCode", "https://vote-api.example:50012/api/sms/auth/send", params, successListener, errorListener);
    }

    public static void confirmSmsAuthCode(final Context context, String phoneNumber, String authNumber, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("PhoneNumber", phoneNumber);
        params.put("AuthNumber", authNumber);
        sendMessage(context, Request.Method.POST, "confirmSmsAuthCode", "https://vote-api.example:50012/api/sms/auth/confirm", params, successListener);
    }

    public static void changePassword(final Context context, String oldPassword, String newPassword, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        sendMessage(context, Request.Method.PUT, "changePassword", "https://vote-api.example:50012/api/user/change/password", params, successListener);
    }

    public static void findPassword(final Context context, String mail, ResponseSuccessListener successListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Mail", mail);
        sendMessage(context, Request.Method.POST, "findPassword", "https://vote-api.example:50012/api/mail/forgot/send", params, successListener);
    }

    public static void history(final Context context, final String userCode, ResponseSuccessListener successListener) {
        // The user code becomes the last path segment, for example "AB12" gives
        // .../api/user/history/AB12.
        sendMessage(context, Request.Method.GET, "history", String.format("https://vote-api.example:50012/api/user/history/%s", userCode), successListener);
    }

    public static void version(final Context context, ResponseSuccessListener successListener) {
        // Requests the same URL as config, but under the tag "version" and with no error listener.
        sendMessage(context, Request.Method.GET, "version", "https://vote-api.example:50012/api/init/config", successListener);
    }

    /**
     * Decorator around a caller's listener that saves profile fields from a me response into
     * default SharedPreferences and then forwards the same response object.
     */
    private static class MeResponseSuccessListener implements ResponseSuccessListener {

        private Context mContext;
        private ResponseSuccessListener mOriginListener;

        public MeResponseSuccessListener(Context context, ResponseSuccessListener listener) {
            mContext = context;
            mOriginListener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // With a null context the preference write is skipped, but the caller's listener
                // is still called below.
                if (mContext != null) {
                    // getJSONObject and getString throw when a key is missing, jumping to the
                    // catch; then nothing is stored and the caller's listener is not called.
                    JSONObject data = response.getJSONObject("data");
                    String externalType = data.getString("ExternalType");
                    String userCode = data.getString("UserCode");
                    String phoneNumber = data.getString("PhoneNumber");
                    String countryCode = data.getString("PhoneNumberCountry");
                    String countryCodeName = data.getString("CountryCodeString");
                    String isPhoneVerified = data.getString("IsPhoneAuth");
                    String userMail = data.getString("Mail");
                    // All seven values go through one editor, and apply() updates the in-memory
                    // preferences at once while writing to disk in the background.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putString("com.alvenor.awards.UserCode", userCode);
                    editor.putString("com.alvenor.awards.PhoneNumber", phoneNumber);
                    editor.putString("com.alvenor.awards.PhoneNumberCountry", countryCode);
                    editor.putString("com.alvenor.awards.CountryCodeString", countryCodeName);
                    editor.putString("com.alvenor.awards.IsPhoneNumberAuth", isPhoneVerified);
                    editor.putString("com.alvenor.awards.ExternalType", externalType);
                    editor.putString("com.alvenor.awards.UserEmailAddress", userMail);
                    editor.apply();
                }
                if (mOriginListener != null) {
                    // The response is forwarded unchanged, so the caller can still read fields
                    // beyond the seven saved here.
                    mOriginListener.onResponse(response);
                }
            } catch (Exception e) {
                // This catch also traps exceptions thrown by the caller's listener, which are then
                // shown as an unknown-error alert, but only when a context is present.
                if (mContext != null) {
                    AlertDialogManager.unknownErrorAlertDialog(mContext, e);
                }
            }
        }
    }

}
