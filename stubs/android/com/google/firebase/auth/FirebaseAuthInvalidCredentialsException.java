/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served at all
 * (NOTES.md "stubs/"). Only what LoginActivity uses. See FirebaseAuth for how sign-in works here.
 */
package com.google.firebase.auth;

/** The failure of a sign-in whose credential cannot be used (the sign-in Task's exception). */
public class FirebaseAuthInvalidCredentialsException extends Exception {

	public FirebaseAuthInvalidCredentialsException(String message) {
		super(message);
	}
}
