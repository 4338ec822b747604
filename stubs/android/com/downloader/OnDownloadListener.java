/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

/** Told, on the main thread, that a download has completed or failed. */
public interface OnDownloadListener {

	void onDownloadComplete();

	void onError(Error error);
}
