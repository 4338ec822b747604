// Stand-in for the Tapjoy SDK's com.tapjoy.TJError: the Tapjoy SDK is not served in a form this build
// can use, so the members AdsTapjoyFragment uses (the public field message) are written here.
package com.tapjoy;

/** Why a placement request failed. */
public class TJError {

	public final int code;
	public final String message;

	public TJError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "TJError{code=" + code + ", message=" + message + "}";
	}
}
