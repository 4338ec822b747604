// Stand-in for the Tapjoy SDK's com.tapjoy.TJGetCurrencyBalanceListener: the Tapjoy SDK is not served
// in a form this build can use, so the members AdsTapjoyFragment calls are written here from that caller.
package com.tapjoy;

/** Answer of {@link Tapjoy#getCurrencyBalance}, delivered on the main looper. */
public interface TJGetCurrencyBalanceListener {

	void onGetCurrencyBalanceResponse(String currencyName, int balance);

	void onGetCurrencyBalanceResponseFailure(String error);
}
