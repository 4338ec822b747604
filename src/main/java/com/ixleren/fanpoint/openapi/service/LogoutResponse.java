/*
 * Logout answer carrying only a request key; Lombok @Data generates accessors.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class LogoutResponse {
    private String requestKey;
}
