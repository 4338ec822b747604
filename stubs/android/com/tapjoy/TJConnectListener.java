// Stand-in for the Tapjoy SDK's com.tapjoy.TJConnectListener: the Tapjoy SDK is not served in a
// form this build can use, so the members AdsTapjoyFragment calls are written here from that caller.
package com.tapjoy;

/** Outcome of {@link Tapjoy#connect}, delivered on the main looper. */
public interface TJConnectListener {

	void onConnectSuccess();

	void onConnectFailure();
}
