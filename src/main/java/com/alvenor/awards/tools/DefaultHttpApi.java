/*
 * Sends JSON requests through HttpConnectManager, with headers built from stored login values and
 * the device language, and shows a LoadingDialog while each call runs. The full sendMessage builds
 * two listeners. The success listener hides the loading dialog and forwards the JSON. The error
 * listener turns any Volley failure into a JSON object with "code" and "message". That object goes
 * to the caller's error listener when isCatchAllErrors is set or its code is in controlErrorCodes.
 * Otherwise the code picks a dialog: retry for -1, logout for -410, and a plain message for
 * anything else. Both listeners do nothing once the Activity is finishing.
 */
package com.alvenor.awards.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.settings.MyPageActivity;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.OSUtil;
import com.alvenor.awards.utils.StringUtil;
import com.alvenor.awards.utils.network.HttpConnectManager;

import java.util.HashMap;

import org.json.JSONObject;

public class DefaultHttpApi {

    private static final String TAG = "DefaultHttpApi";

    /**
     * Headers are rebuilt from SharedPreferences on every call, so a changed token or user takes
     * effect on the next request. Stored values that are empty are left out, and a null Context
     * returns null.
     */
    protected static HttpConnectManager createHttpConnectManager(Context c) {
        if (c == null)
            return null;

        HashMap<String, String> header = new HashMap<String, String>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        String access_token = pref.getString("com.alvenor.awards.AccessToken", "");
        String userCode = pref.getString("com.alvenor.awards.UserCode", "");
        String email = pref.getString("com.alvenor.awards.UserEmailAddress", "");

        String language = LocaleUtil.getLanguage().toUpperCase();
        // An upper-cased "KO" maps to "ko" and "ZH" to "zh", and any other language, such as "FR",
        // falls back to "en".
        String language_code = "KO".equals(language) ? "ko" : ("ZH".equals(language) ? "zh" : "en");

        if (!"".equals(access_token))
            header.put("Authorization", access_token);

        header.put("Accept-Language", language_code);
        header.put("Package", c.getPackageName());
        header.put("Version", OSUtil.getAppVersion(c));

        if (!"".equals(userCode))
            header.put("UserCode", userCode);
        if (!"".equals(email))
            header.put("Email", email);

        return HttpConnectManager.getInstance(c).setHeader(header);
    }

    /**
     * The shorter overloads fill defaults: no params, no error listener, isCatchAllErrors true, no
     * control codes, and allowCancel true. With no error listener, every failure ends in one of
     * the built-in dialogs.
     */
    protected static void sendMessage(final Context c, int methodConst, final String tag, final String url, final ResponseSuccessListener listener) {
        sendMessage(c, methodConst, tag, url, null, listener);
    }

    protected static void sendMessage(final Context c, int methodConst, final String tag, final String url, final HashMap<String, String> params, final ResponseSuccessListener listener) {

        sendMessage(c, methodConst, tag, url, params, listener, null);
    }

    protected static void sendMessage(final Context c, int methodConst, final String tag, final String url, final ResponseSuccessListener listener, final ResponseErrorListener errorListener) {
        sendMessage(c, methodConst, tag, url, null, listener, errorListener);
    }

    protected static void sendMessage(final Context c, int methodConst, final String tag, final String url, final HashMap<String, String> params,
                                      final ResponseSuccessListener listener, final ResponseErrorListener errorListener) {
        sendMessage(c, methodConst, tag, url, params, listener, errorListener, true, null);
    }

    protected static void sendMessage(final Context c, int methodConst, final String tag, final String url, final HashMap<String, String> params,
                                      final ResponseSuccessListener listener, final ResponseErrorListener errorListener,
                                      final boolean isCatchAllErrors, final int[] controlErrorCodes) {
        sendMessage(c, methodConst, tag, url, params, listener, errorListener, isCatchAllErrors, controlErrorCodes, true);

    }

    protected static void sendMessage(final Context c, final int method, final String tag, final String url, final HashMap<String, String> params,
                                      final ResponseSuccessListener listener, final ResponseErrorListener errorListener,
                                      final boolean isCatchAllErrors, final int[] controlErrorCodes, boolean allowCancel) {

        Log.d(TAG, "url : " + url + ", params : " + StringUtil.toString(params));

        // Returning here happens before the loading dialog is shown, so nothing is sent and no
        // listener is called.
        if (c == null || ((Activity) c).isFinishing())
            return;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                Log.d(TAG, "response success : " + jsonObj.toString());

                // The Activity may finish while the request is in flight. The response is then
                // dropped, and the caller's listener is not called.
                if (c != null && !((Activity) c).isFinishing()) {
                    LoadingDialog.getInstance((Activity) c).hide();

                    if (listener != null)
                        listener.onResponse(jsonObj);
                }
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "response error");

                if (c == null || ((Activity) c).isFinishing())
                    return;

                LoadingDialog.getInstance((Activity) c).hide();

                String unknownError = c.getString(R.string.alert_error_unknown_error_occurred);

                try {
                    JSONObject jsonObj = new JSONObject();

                    // A networkResponse is absent when the request got no reply at all, which gets
                    // code -1. Otherwise the body, if any, is parsed as JSON.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.data != null) {
                            try {
                                jsonObj = new JSONObject(new String(error.networkResponse.data));
                                Log.d(TAG, "response : " + jsonObj.toString());
                                // A JSON body without "code" is replaced entirely, so any server
                                // message is dropped. For example, a 500 with {"error":"x"}
                                // becomes {"code":500,"message":<generic>}.
                                if (!jsonObj.has("code")) {
                                    jsonObj = new JSONObject();
                                    jsonObj.put("code", error.networkResponse.statusCode);
                                    jsonObj.put("message", unknownError);
                                }
                            } catch (Exception e) {
                                // A body that is not JSON gets the HTTP status and, below, the
                                // generic message.
                                jsonObj.put("code", error.networkResponse.statusCode);
                            }
                        }
                    } else {
                        // no response received
                        jsonObj.put("code", -1);
                        jsonObj.put("message", unknownError);
                    }

                    // A response with no data gets the HTTP status, and a body without "message"
                    // the generic message, so the listener still receives "code" and "message".
                    if (!jsonObj.has("code"))
                        jsonObj.put("code", error.networkResponse.statusCode);
                    if (!jsonObj.has("message"))
                        jsonObj.put("message", unknownError);

                    // getInt or getString throw if the values cannot be converted, and the outer
                    // catch then shows the generic error dialog.
                    int error_code = jsonObj.getInt("code");
                    String error_msg = jsonObj.getString("message");

                    // For example, with isCatchAllErrors false and controlErrorCodes {-410}, a
                    // -410 goes to the caller, while a -1 still shows the retry dialog.
                    if (errorListener != null) {
                        if (isCatchAllErrors) {
                            errorListener.onErrorResponse(jsonObj);
                            return;
                        } else {
                            if (controlErrorCodes != null) {
                                for (int code : controlErrorCodes) {
                                    if (error_code == code) {
                                        errorListener.onErrorResponse(jsonObj);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    if (error_code == -1) {
                        // Reconnect resends the same request through the nine-argument overload,
                        // so allowCancel is reset to true. Cancel has no listener and only
                        // dismisses.
                        AlertDialogManager.showAlertDialog(c, R.string.alert_error_network_is_unstable, R.string.alert_reconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendMessage(c, method, tag, url, params, listener, errorListener, isCatchAllErrors, controlErrorCodes);
                            }
                        }, R.string.alert_cancel, null);
                    } else if (error_code == -410) {
                        // Shows the server's message, and OK logs the user out before returning to
                        // TabsActivity.
                        AlertDialogManager.showAlertDialog(c, error_msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cast requires the Context to be a FragmentActivity.
                                MyPageActivity.logout((FragmentActivity) c);

                                Intent intent = new Intent(c, TabsActivity.class);
                                // CLEAR_TOP with SINGLE_TOP removes the activities above an
                                // existing TabsActivity and reuses that instance instead of
                                // creating a new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                c.startActivity(intent);
                            }
                        });

                    } else {
                        AlertDialogManager.showAlertDialog(c, error_msg);
                    }

                } catch (Exception e) {
                    // Any exception while building or routing the error JSON falls back to the
                    // generic error dialog.
                    AlertDialogManager.unknownErrorAlertDialog(c, e);
                }
            }
        };

        // The loading dialog is shown before the request is queued, so either listener's hide()
        // always has a dialog to close. allowCancel controls whether the user can dismiss it.
        LoadingDialog.getInstance((Activity) c).show(allowCancel);

        // GET requests pass params through the dedicated GET method, and every other method passes
        // its constant along with the params.
        if (method == Request.Method.GET) {
            createHttpConnectManager(c).GzipJsonGetRequest(tag, url, params, responseListener, responseErrorListener);
        } else {
            createHttpConnectManager(c).GzipJsonRequest(tag, url, method, params, responseListener, responseErrorListener);
        }
    }

    /**
     * Receives the parsed JSON of a successful response, called on the Activity after the loading
     * dialog is hidden.
     */
    public interface ResponseSuccessListener {
        void onResponse(JSONObject response);
    }

    /**
     * Receives the normalized error JSON, which always holds "code" and "message" when it reaches
     * this listener.
     */
    public interface ResponseErrorListener {
        void onErrorResponse(JSONObject error);
    }
}
