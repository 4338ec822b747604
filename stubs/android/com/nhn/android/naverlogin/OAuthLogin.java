/*
 * Stand-in for Naver login (com.nhn.android.naverlogin.OAuthLogin), which is not served
 * (NOTES.md "stubs/"). A sign-in service: this is a plain stand-in that lets the code run. It cannot
 * show Naver's login page. startOauthLoginActivity reports success only when the host (a test) has
 * put an access token in place with setAccessTokenForLogin(String), standing for a user who signed
 * in on Naver's page; otherwise it reports failure (LOGIN_PAGE_UNAVAILABLE). The access token is
 * then what the app sends on to Naver's profile API (served here by stubs/server).
 * Only what LoginActivity calls: getInstance(), init(...), startOauthLoginActivity(Activity,
 * OAuthLoginHandler), getAccessToken(Context), getLastErrorCode(Context), getLastErrorDesc(Context).
 * State is kept in memory.
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {

	private static OAuthLogin instance = null;
	private static String tokenForLogin = null;

	private String clientId = null;
	private String accessToken = null;
	private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;

	private OAuthLogin() {
	}

	public static synchronized OAuthLogin getInstance() {
		if (instance == null) {
			instance = new OAuthLogin();
		}
		return instance;
	}

	/**
	 * Host side: the access token the next login gives, as if the user signed in on Naver's page;
	 * null means no user signs in, so logins fail.
	 */
	public static synchronized void setAccessTokenForLogin(String accessToken) {
		tokenForLogin = accessToken;
	}

	/** Keeps the app's Naver client settings; a login needs them. */
	public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
		if (clientId == null || clientId.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
			throw new IllegalArgumentException("Naver client id and secret are required");
		}
		this.clientId = clientId;
	}

	/** Logs in and reports to the handler on the main thread (see the top of this file). */
	public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
		boolean success;
		synchronized (this) {
			if (clientId == null) {
				lastErrorCode = OAuthErrorCode.NOT_INITIALIZED;
				success = false;
			} else {
				synchronized (OAuthLogin.class) {
					if (tokenForLogin != null && !tokenForLogin.isEmpty()) {
						accessToken = tokenForLogin;
						lastErrorCode = OAuthErrorCode.NONE;
						success = true;
					} else {
						lastErrorCode = OAuthErrorCode.LOGIN_PAGE_UNAVAILABLE;
						success = false;
					}
				}
			}
		}
		if (handler != null) {
			handler.sendEmptyMessage(success ? OAuthLoginHandler.MSG_SUCCESS : OAuthLoginHandler.MSG_FAILURE);
		}
	}

	/** The access token of the last successful login, or null. */
	public synchronized String getAccessToken(Context context) {
		return accessToken;
	}

	/** Forgets the signed-in token (the app's logout). */
	public synchronized void logout(Context context) {
		accessToken = null;
	}

	public synchronized OAuthErrorCode getLastErrorCode(Context context) {
		return lastErrorCode;
	}

	public synchronized String getLastErrorDesc(Context context) {
		return lastErrorCode.getDesc();
	}
}
