// Stand-in for the Tapjoy SDK's com.tapjoy.TJEarnedCurrencyListener: the Tapjoy SDK is not served in
// a form this build can use, so the members AdsTapjoyFragment calls are written here from that caller.
package com.tapjoy;

/** Told when the user earned currency. The stand-in shows no ads, so nothing is ever earned. */
public interface TJEarnedCurrencyListener {

	void onEarnedCurrency(String currencyName, int amount);
}
