/*
 * Query fields for a user-info call; Lombok @Data generates accessors, equals and toString.
 */
package com.ixleren.fanpoint.openapi.service;

import lombok.Data;

@Data
public class GetUserInfoRequest {
    private String email;
    /** digits only, without '+' */
    private String phone;
    private String countryCode;
}
