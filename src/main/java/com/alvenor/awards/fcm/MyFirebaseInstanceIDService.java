/*
 * Obtains the current Firebase instance-ID token and logs it, both when the token is refreshed and
 * when other code asks for it.
 */
package com.alvenor.awards.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private static final String TAG = "MyFirebaseIIDService";

	@Override
	public void onTokenRefresh() {
		String refreshedToken = getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		sendRegistrationToServer(refreshedToken);
	}

	public static String getToken() {
		String token = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "fcm token : " + token);
		// A null or empty token is replaced by the literal "Empty", so callers always receive a
		// non-empty string.
		if(token == null || "".equals(token)) {
			token = "Empty";
		}
		return token;
	}

	private void sendRegistrationToServer(String token) {

	}
}
