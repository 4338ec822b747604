package com.ixleren.fanpoint.openapi.base;

public class Config {

    /**
     * Base URL of the Fanpoint open API, without a trailing slash. FanpointOpenApi.initialize sets it
     * ("https://openapi.example" for Mode.Product, "http://test.openapi.example:7070" for Mode.Develop)
     * and then calls HttpService.init().
     */
    public static String HTTP_SERVER = "";
}
