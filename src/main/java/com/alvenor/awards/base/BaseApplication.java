/*
 * Sets up process-wide services when the app starts. In onCreate it keeps a static reference to
 * itself, creates the analytics client and configures the downloader. The static helpers depend on
 * that order. sendAnalyticsWithActivityName does nothing until onCreate has set the analytics
 * client. downloadFile uses the stored instance both for the files directory and for the default
 * shared preferences, where it records the URL of each completed download under a key the caller
 * chooses.
 */
package com.alvenor.awards.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvenor.awards.utils.LocaleUtil;

public class BaseApplication extends MultiDexApplication
{
	/**
	 * Assigned in onCreate; the static helpers reach the app's directories and preferences through
	 * it.
	 */
	private static BaseApplication instance = null;
	private static FirebaseAnalytics mFirebaseAnalytics = null;

	private static final String TAG = "BaseApplication";

	// 시스템 호출
	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		// get FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		//PRDownloader 초기화
		PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
				.setDatabaseEnabled(true)
				.setReadTimeout(7000)
				.setConnectTimeout(7000)
				.build();
		// Timeouts are in milliseconds, so connects and reads each give up after 7 seconds. The
		// database option lets PRDownloader keep download state so a download can resume.
		PRDownloader.initialize(getApplicationContext(), config);
	}

	// 시스템 호출
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	// 시스템 호출
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		MultiDex.install(base);
	}

	public static FirebaseAnalytics getAnalyticsInstance()
	{
		return mFirebaseAnalytics;
	}

	public static void sendAnalyticsWithActivityName(String name)
	{
		// Silently skipped when called before onCreate has run.
		if (mFirebaseAnalytics == null)
			return;

		// Set bundle
		Bundle bundle = new Bundle();
		// Each call logs one event named Activitys, with the screen name and the current locale as
		// parameters.
		bundle.putString("ActivityName", name);
		bundle.putString("Locale", LocaleUtil.getLocale());

		// Log Events
		mFirebaseAnalytics.logEvent("Activitys", bundle);
	}

	// 파일 다운로드 후 완료 시 URL 을 설정에 저장
	public static void downloadFile(final String url, String folder, final String prefUrlKey)
	{
		// A missing or empty url or folder, or an unset instance, aborts the download. If a
		// preference key is given, it is then reset to an empty string so it no longer names a
		// downloaded URL.
		if(instance == null || url == null || "".equals(url) || folder == null || "".equals(folder) )
		{
			if(prefUrlKey != null && !"".equals(prefUrlKey))
			{
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(prefUrlKey, "");
				editor.apply();
			}

			return;
		}

		// The file is written under the app's files directory, with folder passed as
		// PRDownloader's name argument.
		PRDownloader.download(url, instance.getFilesDir().getAbsolutePath(), folder)
				.build()
				.setOnStartOrResumeListener(new OnStartOrResumeListener() {
					@Override
					public void onStartOrResume() {
					}
				})
				.setOnPauseListener(new OnPauseListener() {
					@Override
					public void onPause() {
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel() {

					}
				})
				.setOnProgressListener(new OnProgressListener() {
					@Override
					public void onProgress(Progress progress) {

					}
				})
				.start(new OnDownloadListener()
				{
					@Override
					public void onDownloadComplete()
					{
						{
							try
							{
								// Only a completed download records its URL; on error the key
								// keeps its previous value.
								if(prefUrlKey != null && !"".equals(prefUrlKey))
								{
									SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
									SharedPreferences.Editor editor = sharedPref.edit();
									editor.putString(prefUrlKey, url);
									editor.apply();
								}

								Log.d(TAG, "complete download file : " +  url);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(com.downloader.Error error)
					{
						{
							Log.e(TAG, "fail download file : " + error.toString());
						}
					}
				});
	}
}
