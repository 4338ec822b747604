package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/**
 * The envelope HttpService posts as JSON. {@code json} is the call's own request (LoginRequest, ...)
 * as Gson JSON, AES-encrypted with the access key and Base64 encoded; {@code signature} is the MD5
 * (lowercase hex) of that plain JSON; {@code requestKey} is the key of the last answer (absent at
 * first).
 */
@Data
public class Request {
    private String json;
    private int version;
    private String deviceId;
    private String osVersion;
    private String signature;
    private int deviceType;
    private String productKey;
    private String requestKey;
}
