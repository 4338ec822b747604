/*
 * A plain holder of five strings that the constructor sets in argument order, kept as public,
 * mutable fields.
 */
package com.alvenor.awards.db;

public class InAppDbInfo {
    public String userCode;
    public String orderId;
    public String sku;
    public String token;
    public String createDate;

    public InAppDbInfo(String userCode, String orderId, String sku, String token, String createDate) {
        this.userCode = userCode;
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
        this.createDate = createDate;
    }
}
