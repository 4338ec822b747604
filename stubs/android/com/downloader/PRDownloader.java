/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader), which is not served (NOTES.md
 * "stubs/"). Only what BaseApplication calls: initialize(Context, PRDownloaderConfig) and
 * download(url, dirPath, fileName).build() with its listeners and start(OnDownloadListener).
 *
 * It really downloads: an HttpURLConnection on a background thread with the configured connect and
 * read timeouts (redirects followed, also from http to https), written to "fileName.temp" in dirPath
 * and renamed to dirPath/fileName when complete. Callbacks run on the main looper. The app never
 * pauses or cancels a download, so this stand-in offers no pause/cancel call (the pause and cancel
 * listeners are kept but never called), and it keeps no download database: an interrupted download
 * starts again from the beginning.
 */
package com.downloader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {

	private static final int PARALLEL_DOWNLOADS = 3;

	private static volatile PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();
	private static ExecutorService executor = null;

	private PRDownloader() {
	}

	/** Sets the configuration for the downloads that follow. */
	public static void initialize(Context context, PRDownloaderConfig downloaderConfig) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		config = downloaderConfig != null ? downloaderConfig : PRDownloaderConfig.newBuilder().build();
	}

	/** Starts describing a download of url into dirPath/fileName. */
	public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
		return new DownloadRequestBuilder(url, dirPath, fileName);
	}

	static PRDownloaderConfig getConfig() {
		return config;
	}

	static synchronized void execute(Runnable task) {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS, new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable, "PRDownloader-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		executor.execute(task);
	}
}
