/*
 * Stand-in for Naver login's OAuthLoginHandler (see OAuthLogin for why Naver login stands in):
 * the Handler that OAuthLogin.startOauthLoginActivity reports to; run(success) is called on the
 * main thread.
 */
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class OAuthLoginHandler extends Handler {

	static final int MSG_FAILURE = 0;
	static final int MSG_SUCCESS = 1;

	public OAuthLoginHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		run(msg.what == MSG_SUCCESS);
	}

	/** The login's outcome: on success the token is at OAuthLogin.getAccessToken(Context). */
	public abstract void run(boolean success);
}
