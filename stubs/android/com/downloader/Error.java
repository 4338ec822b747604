/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

/** Why a download failed: the server answered with an error status, or the connection failed. */
public class Error {

	private final boolean serverError;
	private final boolean connectionError;
	private final int responseCode;
	private final String message;

	Error(boolean serverError, boolean connectionError, int responseCode, String message) {
		this.serverError = serverError;
		this.connectionError = connectionError;
		this.responseCode = responseCode;
		this.message = message;
	}

	@Override
	public String toString() {
		return "Error{serverError=" + serverError + ", connectionError=" + connectionError
				+ ", responseCode=" + responseCode + ", message=" + message + "}";
	}
}
