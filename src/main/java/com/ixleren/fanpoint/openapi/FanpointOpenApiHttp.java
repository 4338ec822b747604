/*
 * Sends client requests to the API and loads the sign-up page. login, logout and getUserInfo share
 * one path: check validates the keys, toRequest turns the request object into Gson JSON, encrypts
 * it with the access key, and wraps it with device and key metadata, and HttpService sends the
 * result. HttpService's progress start and stop are passed on to the current listener. When a call
 * completes, the caller's callback runs, the response's request key is saved for the next request,
 * and the listener is cleared. signUp works differently: it builds a query URL signed by an MD5
 * hash and loads it in a WebView. Subclasses supply both keys.
 */
package com.ixleren.fanpoint.openapi;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.ixleren.fanpoint.openapi.base.Config;
import com.ixleren.fanpoint.openapi.service.GetUserInfoRequest;
import com.ixleren.fanpoint.openapi.service.GetUserInfoResponse;
import com.ixleren.fanpoint.openapi.service.HttpService;
import com.ixleren.fanpoint.openapi.service.LoginRequest;
import com.ixleren.fanpoint.openapi.service.LoginResponse;
import com.ixleren.fanpoint.openapi.service.LogoutRequest;
import com.ixleren.fanpoint.openapi.service.LogoutResponse;
import com.ixleren.fanpoint.openapi.service.ProgressListener;
import com.ixleren.fanpoint.openapi.service.Request;
import com.ixleren.fanpoint.openapi.service.ResponseCallback;
import com.ixleren.fanpoint.openapi.util.CryptoUtils;
import com.ixleren.fanpoint.openapi.util.DeviceUtils;

public abstract class FanpointOpenApiHttp {

    /**
     * Codes that check returns; callers only test them against zero.
     */
    private static final int ERROR_PRODOCT_KEY = -1;
    private static final int ERROR_ACCESS_KEY = -2;
    final String TAG = "FPOpenApi";
    /**
     * Sent as the version field of every Request.
     */
    private static int VERSION = 2;

    /**
     * Passed with the access key to CryptoUtils.encrypt for every request body.
     */
    private static String AES_IV = "7569810687919149";


    abstract String getProductKey();

    abstract String getAccessKey();


    /**
     * Serves a single call only: each request's onResponse or onFailure sets it to null, so it
     * must be set again before every request that should report progress.
     */
    protected FanpointOpenApiListener listener;

    public void setListener(FanpointOpenApiListener l) {
        listener = l;
    }


    /**
     * Null until the first successful response. After that it holds the key from the latest
     * response, and toRequest sends it with the next request.
     */
    protected String requestKey;

    /**
     * Returns 0 only when both keys are non-null and exactly 32 characters long. The product key
     * is tested first, so a 31-character product key yields -1 even when the access key is also
     * bad.
     */
    private int check() {
        String accessKey = getAccessKey();
        String productKey = getProductKey();
        if (productKey != null && productKey.length() == 32) {
        } else {
            return ERROR_PRODOCT_KEY;
        }
        if (accessKey != null && accessKey.length() == 32) {
        } else {
            return ERROR_ACCESS_KEY;
        }
        return 0;

    }

    /**
     * Gson serializes any object here, so each typed request class becomes the encrypted JSON
     * payload.
     */
    private <T> Request toRequest(T object) {
        Request request = new Request();
        Gson gson = new Gson();
        String json = gson.toJson(object);
        String ak = getAccessKey();
        String pk = getProductKey();
        // The access key also serves as the encryption key, which is why check requires it to be
        // present.
        String encrypted = CryptoUtils.encrypt(json, ak, AES_IV);

        request.setJson(encrypted);
        request.setVersion(VERSION);
        request.setDeviceId(DeviceUtils.getDeviceIdentifier());
        request.setOsVersion(Build.VERSION.RELEASE);
        // the signature is taken over the plain JSON, not the encrypted one
        request.setSignature(CryptoUtils.md5(json));
        request.setDeviceType(1);
        request.setProductKey(pk);

        request.setRequestKey(requestKey);

        return request;
    }


    /**
     * A failed check calls onFailure with no network call, and the -1 or -2 code is not passed on.
     */
    public void login(LoginRequest original, final ResponseCallback<LoginResponse> callback) {
        int check = check();
        if(check != 0) {
            callback.onFailure();
            return;
        }
        Request request = toRequest(original);

        HttpService service = HttpService.getInstance(new ProgressListener() {
            @Override
            public void Progress_start() {
                if (listener != null) {
                    listener.Progress_begin();
                }
            }

            @Override
            public void Progress_stop() {
                if (listener != null) {
                    listener.Progress_end();
                }
            }
        });
        service.login(request, new ResponseCallback<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                callback.onResponse(response);
                // The caller's callback runs before requestKey is updated, so a request started
                // inside onResponse still carries the previous key.
                requestKey = response.getRequestKey();
                listener = null;
            }

            @Override
            public void onFailure() {
                callback.onFailure();
                listener = null;
            }
        });


    }

    /**
     * Follows the same check, encrypt, send and clear-listener path as login.
     */
    public void logout(LogoutRequest original, final ResponseCallback<LogoutResponse> callback) {
        int check = check();
        if(check != 0) {
            callback.onFailure();
            return;
        }
        Request request = toRequest(original);

        HttpService service = HttpService.getInstance(new ProgressListener() {
            @Override
            public void Progress_start() {
                if (listener != null) {
                    listener.Progress_begin();
                }
            }

            @Override
            public void Progress_stop() {
                if (listener != null) {
                    listener.Progress_end();
                }
            }
        });
        service.logout(request, new ResponseCallback<LogoutResponse>() {
            @Override
            public void onResponse(LogoutResponse response) {
                callback.onResponse(response);
                requestKey = response.getRequestKey();
                listener = null;
            }

            @Override
            public void onFailure() {
                callback.onFailure();
                listener = null;
            }
        });

    }

    /**
     * Follows the same path as login: the response's request key replaces the stored one and the
     * listener is cleared.
     */
    public void getUserInfo(GetUserInfoRequest original, final ResponseCallback<GetUserInfoResponse> callback) {
        int check = check();
        if(check != 0) {
            callback.onFailure();
            return;
        }
        Request request = toRequest(original);

        HttpService service = HttpService.getInstance(new ProgressListener() {
            @Override
            public void Progress_start() {
                if (listener != null) {
                    listener.Progress_begin();
                }
            }

            @Override
            public void Progress_stop() {
                if (listener != null) {
                    listener.Progress_end();
                }
            }
        });

        service.getUserInfo(request, new ResponseCallback<GetUserInfoResponse>() {
            @Override
            public void onResponse(GetUserInfoResponse response) {
                callback.onResponse(response);
                requestKey = response.getRequestKey();
                listener = null;
            }

            @Override
            public void onFailure() {
                callback.onFailure();
                listener = null;
            }
        });

    }

    /**
     * Checks only that the keys are non-empty, not check's 32-character rule. It returns false
     * without loading anything when either key is missing; true means only that loading began.
     */
    public boolean signUp(WebView webView, String email, String phone, String countryCode) {
        String ak = getAccessKey();
        String pk = getProductKey();
        if (ak == null || ak.isEmpty()) {
            Log.d(TAG, "accessKey empty.");
            return false;
        }
        if (pk == null || pk.isEmpty()) {
            Log.d(TAG, "productKey empty.");
            return false;
        }
        String urlFormat = "%s/openapiview/sign/check?";
        String urlValue = String.format(urlFormat, Config.HTTP_SERVER);

        // The hash input is plain concatenation. For email "a@b" and phone "123" it is the product
        // key, then "a@b123", then the access key. countryCode is not included.
        String hashValue = CryptoUtils.md5(pk + email + phone + ak);

        urlValue += "email=" + Uri.encode(email);
        urlValue += "&phone=" + Uri.encode(phone);
        urlValue += "&hashValue=" + hashValue;
        urlValue += "&productKey=" + pk;
        urlValue += "&countryCode=" + Uri.encode(countryCode);
        Log.d("FPOpenApi", urlValue);
        // JavaScript is switched on for the caller's WebView before loading and stays on
        // afterwards.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlValue);

        return true;
    }
}
