// Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacement: the Tapjoy SDK is not served in a form this
// build can use, so the members AdsTapjoyFragment calls are written here from that caller. There is no
// ad server behind it: a request is answered with no content (onRequestSuccess with
// isContentAvailable() false), which leads the fragment to its "no ad to show" path.
package com.tapjoy;

import android.util.Log;

/** One named ad placement, obtained from {@link Tapjoy#getPlacement}. */
public class TJPlacement {

	private static final String TAG = "TJPlacement";

	private final String name;
	private final TJPlacementListener listener;
	private TJPlacementVideoListener videoListener;
	private boolean contentAvailable = false;
	private boolean contentReady = false;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	/** Kept for video events; no video is ever played here. */
	public void setVideoListener(TJPlacementVideoListener videoListener) {
		this.videoListener = videoListener;
	}

	/** True once a request found an ad. No ad is ever served here. */
	public boolean isContentAvailable() {
		return contentAvailable;
	}

	/** True once the found ad is loaded and can be shown. */
	public boolean isContentReady() {
		return contentReady;
	}

	/**
	 * Asks for an ad. The answer comes on the main looper: a failure when the SDK is not connected,
	 * otherwise a success with no content.
	 */
	public void requestContent() {
		if (!Tapjoy.isConnected()) {
			Tapjoy.log(TAG, "requestContent before connect: " + name);
			Tapjoy.postToMain(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onRequestFailure(TJPlacement.this, new TJError(-1, "Tapjoy SDK is not connected"));
					}
				}
			});
			return;
		}
		Tapjoy.postToMain(new Runnable() {
			@Override
			public void run() {
				// No ad server: the request is answered, but with nothing to show.
				contentAvailable = false;
				contentReady = false;
				Tapjoy.log(TAG, "No content for placement " + name);
				if (listener != null) {
					listener.onRequestSuccess(TJPlacement.this);
				}
			}
		});
	}

	/** Shows the loaded ad; with none loaded there is nothing to show. */
	public void showContent() {
		if (!contentReady) {
			Log.w(TAG, "showContent: no content ready for placement " + name);
			return;
		}
		if (listener != null) {
			listener.onContentShow(this);
		}
	}
}
