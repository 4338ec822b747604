/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served at all
 * (NOTES.md "stubs/"). Only what LoginActivity uses. See FirebaseAuth for how sign-in works here.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

	public static final String PROVIDER_ID = "google.com";

	private GoogleAuthProvider() {
	}

	/** A credential from a Google sign-in: its ID token and/or its access token (one may be null). */
	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential(PROVIDER_ID, idToken, accessToken);
	}
}
