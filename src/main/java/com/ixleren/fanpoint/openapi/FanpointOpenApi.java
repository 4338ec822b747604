/*
 * Holds process-wide client setup in static fields. initialize or initializeLocal stores the
 * context, product key and access key, points Config.HTTP_SERVER at a server, and then calls
 * HttpService.init. The single instance returned by getInstance exposes those keys through the
 * getProductKey and getAccessKey overrides, which the parent class's request methods read.
 * Initialization must therefore happen before any request or getString call.
 */
package com.ixleren.fanpoint.openapi;

import android.content.Context;

import com.ixleren.fanpoint.openapi.base.Config;
import com.ixleren.fanpoint.openapi.service.HttpService;

public class FanpointOpenApi extends FanpointOpenApiHttp {

    private FanpointOpenApi() { }

    private static FanpointOpenApi instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FanpointOpenApi getInstance() {
        if(instance == null) {
            instance = new FanpointOpenApi();
        }
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    private static Context context;
    private static Mode mode;
    private static String accessKey;
    private static String productKey;
    
    public enum Mode {
        Develop,
        Product
    }

    public static void initialize(Context ctx, String strProductKey, String strAccessKey, Mode selected) {
        mode = selected;
        context = ctx;
        accessKey = strAccessKey;
        productKey = strProductKey;
        // Product and Develop each select a fixed server. A null mode matches neither branch, so
        // it falls through and leaves the server URL empty.
        if(mode == Mode.Product) {
            Config.HTTP_SERVER = "https://openapi.example";
        } else if(mode == Mode.Develop) {
            Config.HTTP_SERVER = "http://test.openapi.example:7070";
        } else {
            Config.HTTP_SERVER = "";
        }
        HttpService.init();
    }

    /**
     * Skips the mode switch: it records Develop as the mode and uses the caller's URL as the
     * server base.
     */
    public static void initializeLocal(Context ctx, String strProductKey, String strAccessKey, String localServerURL) {
        mode = Mode.Develop;
        context = ctx;
        accessKey = strAccessKey;
        productKey = strProductKey;
        Config.HTTP_SERVER = localServerURL;
        HttpService.init();

    }

    @Override
    public void setListener(FanpointOpenApiListener l) {
        listener = l;
    }

    @Override
    String getProductKey() {
        return productKey;
    }

    @Override
    String getAccessKey() {
        return accessKey;
    }

    /**
     * context stays null until one of the initialize methods has run.
     */
    public String getString(int resId) {
        return context.getString(resId);
    }
}
