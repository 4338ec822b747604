package com.alvenor.awards.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.alvenor.awards.constants.StaticUrls;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class OSUtil {

	private static final String TAG = "OSUtil";

	private static final String MARKET_DETAILS = "market://details?id=";
	private static final String PLAY_STORE_DETAILS = "https://play.google.com/store/apps/details?id=";

	/**
	 * 설치된 앱의 versionName (예: "1.0.0"). 읽지 못하면 "".
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getAppVersion : " + e.toString());
			return "";
		}
	}

	/**
	 * 마켓의 앱 상세 페이지로 이동. 마켓 앱이 없으면 웹의 Play 스토어 페이지를 연다.
	 */
	public static void goMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_DETAILS + packageName));
		}
		startView(context, intent);
	}

	/**
	 * Google Play 서비스 사용 가능 여부.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * 팬포인트 앱 다운로드 페이지를 연다. 소스 어디에도 팬포인트 앱의 패키지명이 없어서 설치 여부를
	 * 확인할 수 없으므로, 설치된 앱이 이 주소를 처리하면 그 앱이, 아니면 브라우저가 연다.
	 */
	public static void runFanPointApp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StaticUrls.WEB_FAN_POINT));
		startView(activity, intent);
	}

	private static void startView(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no activity for " + intent.getData());
		}
	}
}
