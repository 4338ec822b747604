/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served at all
 * (NOTES.md "stubs/"). Only what LoginActivity uses. See FirebaseAuth for how sign-in works here.
 */
package com.google.firebase.auth;

/** The signed-in user, as read from the sign-in provider's ID token. */
public class FirebaseUser {

	private final String uid;
	private final String email;
	private final String providerId;

	FirebaseUser(String uid, String email, String providerId) {
		this.uid = uid;
		this.email = email;
		this.providerId = providerId;
	}

	/** The user's id: the ID token's "sub" (the provider's account id). */
	public String getUid() {
		return uid;
	}

	/** The user's e-mail address from the ID token, or null when the token has none. */
	public String getEmail() {
		return email;
	}

	public String getProviderId() {
		return providerId;
	}
}
