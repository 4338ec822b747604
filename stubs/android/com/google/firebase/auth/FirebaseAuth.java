/*
 * Stand-in for Firebase Authentication's FirebaseAuth. Firebase Authentication is not served
 * (NOTES.md "stubs/"). Only what LoginActivity uses: getInstance(), getCurrentUser(),
 * signInWithCredential(AuthCredential) and the auth-state listeners (plus signOut() to end a session).
 *
 * There is no Firebase project here, so sign-in happens in this process: a Google credential's ID
 * token (a JWT) is read, and the user's id ("sub") and "email" are taken from its payload (the middle,
 * base64url JSON part). As in the app's callers, the token's signature is not checked; a token that
 * cannot be read, has no "sub", or whose "exp" has passed is refused. The signed-in user is kept in
 * memory. The returned Task is the real play-services-tasks Task; listeners run on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

	/** Told when a user signs in or out, and once with the current state when added. */
	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth firebaseAuth);
	}

	private static FirebaseAuth instance = null;

	private final List<AuthStateListener> listeners = new ArrayList<>();
	private FirebaseUser currentUser = null;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	/** The signed-in user, or null. */
	public synchronized FirebaseUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * Signs in with the credential. The task succeeds with the new user, or fails with
	 * FirebaseAuthInvalidCredentialsException when the credential cannot be used.
	 */
	public Task<AuthResult> signInWithCredential(AuthCredential credential) {
		final FirebaseUser user;
		try {
			user = userFromCredential(credential);
		} catch (FirebaseAuthInvalidCredentialsException e) {
			return Tasks.forException(e);
		}
		synchronized (this) {
			currentUser = user;
		}
		notifyListeners();
		return Tasks.forResult((AuthResult) new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return user;
			}
		});
	}

	/** Signs the current user out. */
	public void signOut() {
		synchronized (this) {
			if (currentUser == null) {
				return;
			}
			currentUser = null;
		}
		notifyListeners();
	}

	public void addAuthStateListener(final AuthStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthStateChanged(FirebaseAuth.this);
			}
		});
	}

	public void removeAuthStateListener(AuthStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private void notifyListeners() {
		final List<AuthStateListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AuthStateListener listener : copy) {
					listener.onAuthStateChanged(FirebaseAuth.this);
				}
			}
		});
	}

	private static FirebaseUser userFromCredential(AuthCredential credential)
			throws FirebaseAuthInvalidCredentialsException {
		if (credential == null) {
			throw new FirebaseAuthInvalidCredentialsException("No credential");
		}
		if (!GoogleAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
			throw new FirebaseAuthInvalidCredentialsException("Unsupported provider: " + credential.getProvider());
		}
		String idToken = credential.getIdToken();
		if (idToken == null || idToken.isEmpty()) {
			// An access token alone names no user without asking Google, which is not reachable here.
			throw new FirebaseAuthInvalidCredentialsException("The Google credential has no ID token");
		}
		JSONObject payload = readJwtPayload(idToken);
		String sub = payload.optString("sub", "");
		if (sub.isEmpty()) {
			throw new FirebaseAuthInvalidCredentialsException("The ID token has no subject");
		}
		long exp = payload.optLong("exp", 0L);
		if (exp > 0L && exp * 1000L < System.currentTimeMillis()) {
			throw new FirebaseAuthInvalidCredentialsException("The ID token has expired");
		}
		String email = payload.optString("email", "");
		return new FirebaseUser(sub, email.isEmpty() ? null : email, GoogleAuthProvider.PROVIDER_ID);
	}

	private static JSONObject readJwtPayload(String jwt) throws FirebaseAuthInvalidCredentialsException {
		String[] parts = jwt.split("\\.");
		if (parts.length < 2) {
			throw new FirebaseAuthInvalidCredentialsException("The ID token is not a JWT");
		}
		try {
			byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
			return new JSONObject(new String(json, Charset.forName("UTF-8")));
		} catch (IllegalArgumentException | JSONException e) {
			throw new FirebaseAuthInvalidCredentialsException("The ID token cannot be read: " + e.getMessage());
		}
	}
}
