/*
 * Callback contract for receiving a point string and a fan point string.
 */
package com.alvenor.awards.charge;

public interface FanpointJS {
	public void showMypoint(String point, String fanFanpoint);
}
