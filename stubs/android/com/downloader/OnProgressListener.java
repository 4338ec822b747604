/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

/** Told how far a download has come, on the main thread. */
public interface OnProgressListener {

	void onProgress(Progress progress);
}
