/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication uses. See PRDownloader for how downloads work here.
 */
package com.downloader;

/** Download settings: timeouts (milliseconds) and whether a download database is kept. */
public class PRDownloaderConfig {

	public static final int DEFAULT_READ_TIMEOUT = 20000;
	public static final int DEFAULT_CONNECT_TIMEOUT = 20000;

	// Kept, but this stand-in keeps no download database: an interrupted download starts again.
	private final boolean databaseEnabled;
	private final int readTimeout;
	private final int connectTimeout;

	private PRDownloaderConfig(Builder builder) {
		this.databaseEnabled = builder.databaseEnabled;
		this.readTimeout = builder.readTimeout;
		this.connectTimeout = builder.connectTimeout;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public static class Builder {
		private boolean databaseEnabled = false;
		private int readTimeout = DEFAULT_READ_TIMEOUT;
		private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

		public Builder setDatabaseEnabled(boolean databaseEnabled) {
			this.databaseEnabled = databaseEnabled;
			return this;
		}

		public Builder setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		public Builder setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public PRDownloaderConfig build() {
			return new PRDownloaderConfig(this);
		}
	}
}
