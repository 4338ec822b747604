package com.ixleren.fanpoint.openapi.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.ixleren.fanpoint.openapi.base.Config;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP side of the Fanpoint open API.
 *
 * Every call is a POST of the {@link Request} envelope as JSON
 * (Content-Type: application/json; charset=utf-8) to Config.HTTP_SERVER + path:
 * <pre>
 *   login        POST {HTTP_SERVER}/openapi/login     answer: LoginResponse JSON
 *   logout       POST {HTTP_SERVER}/openapi/logout    answer: LogoutResponse JSON
 *   getUserInfo  POST {HTTP_SERVER}/openapi/userinfo  answer: GetUserInfoResponse JSON
 * </pre>
 * The answer is plain (not encrypted) JSON with an HTTP 2xx status. Any other status, a network error,
 * an empty body or a body that is not the response object ends in {@link ResponseCallback#onFailure()}.
 * Callbacks run on the main thread.
 */
public class HttpService {

    private static final String TAG = "FPOpenApi";

    public static final String PATH_LOGIN = "/openapi/login";
    public static final String PATH_LOGOUT = "/openapi/logout";
    public static final String PATH_USER_INFO = "/openapi/userinfo";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient client;
    private static String baseUrl;
    private static Handler mainHandler;
    private static final Gson gson = new Gson();

    private final ProgressListener progressListener;

    private HttpService(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /** (Re)builds the client for the current Config.HTTP_SERVER. */
    public static synchronized void init() {
        baseUrl = Config.HTTP_SERVER;
        OkHttpClient.Builder builder = client == null ? new OkHttpClient.Builder() : client.newBuilder();
        client = builder
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized HttpService getInstance(ProgressListener progressListener) {
        if (client == null) {
            init();
        }
        return new HttpService(progressListener);
    }

    public void login(Request request, ResponseCallback<LoginResponse> callback) {
        post(PATH_LOGIN, request, LoginResponse.class, callback);
    }

    public void logout(Request request, ResponseCallback<LogoutResponse> callback) {
        post(PATH_LOGOUT, request, LogoutResponse.class, callback);
    }

    public void getUserInfo(Request request, ResponseCallback<GetUserInfoResponse> callback) {
        post(PATH_USER_INFO, request, GetUserInfoResponse.class, callback);
    }

    private <T> void post(String path, Request request, final Class<T> type, final ResponseCallback<T> callback) {
        final ProgressListener progress = progressListener;
        if (progress != null) {
            progress.Progress_start();
        }

        OkHttpClient httpClient;
        String base;
        synchronized (HttpService.class) {
            httpClient = client;
            base = baseUrl;
        }
        HttpUrl url = base == null ? null : HttpUrl.parse(base + path);
        if (url == null) {
            Log.e(TAG, "invalid server URL: " + base + path);
            deliver(progress, callback, null);
            return;
        }

        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, gson.toJson(request)))
                .build();

        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "request failed: " + call.request().url(), e);
                deliver(progress, callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                T result = null;
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "HTTP " + response.code() + " from " + call.request().url());
                    } else if (body != null) {
                        result = gson.fromJson(body.charStream(), type);
                    }
                } catch (RuntimeException e) {
                    // JsonSyntaxException / JsonIOException: not the expected answer
                    Log.e(TAG, "unreadable answer from " + call.request().url(), e);
                    result = null;
                } finally {
                    response.close();
                }
                deliver(progress, callback, result);
            }
        });
    }

    /** Runs Progress_stop and then onResponse(result), or onFailure() when result is null, on the main thread. */
    private static <T> void deliver(final ProgressListener progress, final ResponseCallback<T> callback, final T result) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.Progress_stop();
                }
                if (result != null) {
                    callback.onResponse(result);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
