/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

/** Bytes written so far, and the total (-1 when the server did not say). */
public class Progress {

	public long currentBytes;
	public long totalBytes;

	public Progress(long currentBytes, long totalBytes) {
		this.currentBytes = currentBytes;
		this.totalBytes = totalBytes;
	}

	@Override
	public String toString() {
		return "Progress{currentBytes=" + currentBytes + ", totalBytes=" + totalBytes + "}";
	}
}
