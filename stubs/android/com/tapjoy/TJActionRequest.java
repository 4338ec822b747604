// Stand-in for the Tapjoy SDK's com.tapjoy.TJActionRequest: the Tapjoy SDK is not served in a form
// this build can use. AdsTapjoyFragment only names this type in its purchase/reward callbacks and
// calls none of its members; the stand-in never makes such a request.
package com.tapjoy;

/** A purchase or reward request made by placement content. */
public interface TJActionRequest {
}
