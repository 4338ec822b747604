package com.ixleren.fanpoint.openapi.service;

/**
 * Result of one open API call, delivered on the main thread. onResponse always gets a parsed,
 * non-null response; network errors, HTTP errors and unreadable answers end in onFailure.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onFailure();
}
