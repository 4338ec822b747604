/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

public interface OnPauseListener {

	void onPause();
}
