/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served at all
 * (NOTES.md "stubs/"). Only what LoginActivity uses. See FirebaseAuth for how sign-in works here.
 */
package com.google.firebase.auth;

/** A sign-in provider's proof of the user's identity, given to FirebaseAuth.signInWithCredential. */
public class AuthCredential {

	private final String provider;
	private final String idToken;
	private final String accessToken;

	AuthCredential(String provider, String idToken, String accessToken) {
		this.provider = provider;
		this.idToken = idToken;
		this.accessToken = accessToken;
	}

	/** The provider id, e.g. "google.com". */
	public String getProvider() {
		return provider;
	}

	String getIdToken() {
		return idToken;
	}

	String getAccessToken() {
		return accessToken;
	}
}
