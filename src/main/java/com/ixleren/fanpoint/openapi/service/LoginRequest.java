/*
 * Login query holding only an email; Lombok @Data generates its accessors.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class LoginRequest {
    private String email;
}
