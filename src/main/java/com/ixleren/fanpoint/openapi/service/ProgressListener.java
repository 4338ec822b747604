package com.ixleren.fanpoint.openapi.service;

/**
 * Progress of one HttpService call: Progress_start before the request is sent, Progress_stop on the
 * main thread once it has ended (answer or failure), just before the ResponseCallback runs.
 */
public interface ProgressListener {
    void Progress_start();

    void Progress_stop();
}
