/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which is not served at all
 * (NOTES.md "stubs/"). Only what LoginActivity uses. See FirebaseAuth for how sign-in works here.
 */
package com.google.firebase.auth;

/** The result of a successful sign-in. */
public interface AuthResult {

	FirebaseUser getUser();
}
