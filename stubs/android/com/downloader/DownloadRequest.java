/*
 * Stand-in for PRDownloader's DownloadRequest (see PRDownloader for why PRDownloader stands in):
 * one download, with its listeners; start() runs it on a background thread.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {

	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private static final int MAX_REDIRECTS = 5;
	private static final long PROGRESS_INTERVAL_MS = 100;
	private static final int BUFFER_SIZE = 8192;

	private final String url;
	private final String dirPath;
	private final String fileName;
	private final PRDownloaderConfig config;

	private OnStartOrResumeListener onStartOrResumeListener;
	private OnPauseListener onPauseListener;
	private OnCancelListener onCancelListener;
	private OnProgressListener onProgressListener;
	private OnDownloadListener onDownloadListener;
	private int downloadId = 0;

	DownloadRequest(String url, String dirPath, String fileName, PRDownloaderConfig config) {
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
		this.config = config;
	}

	public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
		this.onStartOrResumeListener = listener;
		return this;
	}

	/** Kept; never called, as this stand-in has no pause (the app never pauses). */
	public DownloadRequest setOnPauseListener(OnPauseListener listener) {
		this.onPauseListener = listener;
		return this;
	}

	/** Kept; never called, as this stand-in has no cancel (the app never cancels). */
	public DownloadRequest setOnCancelListener(OnCancelListener listener) {
		this.onCancelListener = listener;
		return this;
	}

	public DownloadRequest setOnProgressListener(OnProgressListener listener) {
		this.onProgressListener = listener;
		return this;
	}

	/** Starts the download on a background thread and returns its id. A request starts once. */
	public synchronized int start(OnDownloadListener listener) {
		if (downloadId != 0) {
			throw new IllegalStateException("This download has already been started");
		}
		this.onDownloadListener = listener;
		// Ids here come from a running counter starting at 1, so two requests for the same url,
		// dirPath and fileName get different ids. PRDownloader instead derives the id from url,
		// dirPath and fileName, so the same download keeps the same id.
		downloadId = NEXT_ID.incrementAndGet();
		PRDownloader.execute(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
		return downloadId;
	}

	private void download() {
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (onStartOrResumeListener != null) {
					onStartOrResumeListener.onStartOrResume();
				}
			}
		});

		File dir = new File(dirPath);
		File tempFile = new File(dir, fileName + ".temp");
		HttpURLConnection connection = null;
		try {
			connection = connect();
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				deliverError(new Error(true, false, code, "HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}
			long total = contentLength(connection);

			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create directory " + dir);
			}
			long written = 0;
			long lastProgressAt = 0;
			InputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				OutputStream out = new FileOutputStream(tempFile);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						written += read;
						long now = System.currentTimeMillis();
						if (now - lastProgressAt >= PROGRESS_INTERVAL_MS) {
							lastProgressAt = now;
							deliverProgress(written, total);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (total >= 0 && written != total) {
				throw new IOException("Connection closed after " + written + " of " + total + " bytes");
			}
			deliverProgress(written, total);

			File destination = new File(dir, fileName);
			if (destination.exists() && !destination.delete()) {
				throw new IOException("Cannot replace " + destination);
			}
			if (!tempFile.renameTo(destination)) {
				throw new IOException("Cannot move the download to " + destination);
			}
			postToMain(new Runnable() {
				@Override
				public void run() {
					if (onDownloadListener != null) {
						onDownloadListener.onDownloadComplete();
					}
				}
			});
		} catch (Exception e) {
			tempFile.delete();
			deliverError(new Error(false, true, 0, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// Opens the connection, following redirects (HttpURLConnection alone won't go from http to https).
	private HttpURLConnection connect() throws IOException {
		URL current = new URL(url);
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) current.openConnection();
			connection.setConnectTimeout(config.getConnectTimeout());
			connection.setReadTimeout(config.getReadTimeout());
			connection.setInstanceFollowRedirects(false);
			int code = connection.getResponseCode();
			if (code < 300 || code >= 400 || code == 304) {
				return connection;
			}
			String location = connection.getHeaderField("Location");
			if (location == null || redirects >= MAX_REDIRECTS) {
				return connection;
			}
			connection.disconnect();
			current = new URL(current, location);
		}
	}

	private static long contentLength(HttpURLConnection connection) {
		String value = connection.getHeaderField("Content-Length");
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void deliverProgress(long current, long total) {
		final Progress progress = new Progress(current, total);
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (onProgressListener != null) {
					onProgressListener.onProgress(progress);
				}
			}
		});
	}

	private void deliverError(final Error error) {
		postToMain(new Runnable() {
			@Override
			public void run() {
				if (onDownloadListener != null) {
					onDownloadListener.onError(error);
				}
			}
		});
	}

	private static void postToMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
