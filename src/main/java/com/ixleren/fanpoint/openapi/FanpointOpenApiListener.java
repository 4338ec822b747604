package com.ixleren.fanpoint.openapi;

/**
 * Optional progress listener of the Fanpoint open API: Progress_begin when a request is sent,
 * Progress_end when its answer (or failure) has arrived.
 */
public interface FanpointOpenApiListener {
    void Progress_begin();

    void Progress_end();
}
