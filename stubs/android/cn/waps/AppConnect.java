// Stand-in for the Waps offer-wall SDK's cn.waps.AppConnect: the Waps SDK is not served in a form this
// build can use, so the members AdsChinaOfferActivity calls are written here from that caller. There
// is no offer server behind it: it keeps the app id, channel and user id, loads no pop-up ads, and its
// offer wall has no offers (it says so in a toast).
package cn.waps;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class AppConnect {

	private static final String TAG = "AppConnect";

	private static AppConnect instance;

	private Context context;
	private String appId;
	private String appPid;
	private String userId;

	private AppConnect(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Starts the SDK with the app id and channel ("default") and returns the instance. */
	public static synchronized AppConnect getInstance(String appId, String appPid, Context context) {
		AppConnect connect = getInstance(context);
		connect.appId = appId;
		connect.appPid = appPid;
		Log.d(TAG, "initialised, channel " + appPid);
		return connect;
	}

	/** The running instance; a fresh, not yet started one when there is none (or after close()). */
	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect(context);
		}
		return instance;
	}

	/** Asks for pop-up ads. No pop-up ad is served, so none is loaded. */
	public void initPopAd(Context context) {
		Log.d(TAG, "initPopAd: no pop-up ads available");
	}

	/** Opens the offer wall for the user. There are no offers, which the user is told. */
	public void showOffers(Context context, String userId) {
		this.userId = userId;
		if (TextUtils.isEmpty(appId)) {
			Log.w(TAG, "showOffers before getInstance(appId, appPid, context)");
		}
		Context shown = context != null ? context : this.context;
		if (shown != null) {
			Toast.makeText(shown, "No offers available", Toast.LENGTH_SHORT).show();
		}
	}

	/** Ends the session: the instance is released, a later getInstance starts a new one. */
	public void close() {
		synchronized (AppConnect.class) {
			if (instance == this) {
				instance = null;
			}
		}
		context = null;
		userId = null;
	}
}
