package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

/** code 0 = logged in; otherwise message says why. */
@Data
public class LoginResponse {
    private int code;
    private String message;
    private String requestKey;
}
