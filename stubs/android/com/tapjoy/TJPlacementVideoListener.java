// Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacementVideoListener: the Tapjoy SDK is not served in
// a form this build can use, so the members AdsTapjoyFragment calls are written here from that caller.
package com.tapjoy;

/** Video events of a placement. The stand-in has no videos, so it never calls these. */
public interface TJPlacementVideoListener {

	void onVideoStart(TJPlacement placement);

	void onVideoError(TJPlacement placement, String message);

	void onVideoComplete(TJPlacement placement);
}
