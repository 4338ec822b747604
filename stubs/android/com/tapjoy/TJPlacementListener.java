// Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacementListener: the Tapjoy SDK is not served in a
// form this build can use, so the members AdsTapjoyFragment calls are written here from that caller.
package com.tapjoy;

/** Events of one placement, delivered on the main looper. */
public interface TJPlacementListener {

	/** The request was answered; {@link TJPlacement#isContentAvailable()} tells whether there is an ad. */
	void onRequestSuccess(TJPlacement placement);

	void onRequestFailure(TJPlacement placement, TJError error);

	void onContentReady(TJPlacement placement);

	void onContentShow(TJPlacement placement);

	void onContentDismiss(TJPlacement placement);

	void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

	void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
}
