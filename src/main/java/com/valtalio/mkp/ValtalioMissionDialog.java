/*
 * Shows a full-screen WebView offerwall page and lets that page drive native actions through a
 * JavaScript bridge registered as "android". The page URL carries the user, advertising and device
 * ids, and the page then calls bridge methods to check installed packages, ask the ad server for
 * mission or landing data, open links or apps, copy, share and control closing. Bridge calls share
 * two fields: checkRoot decides what cancel does, and gotoLink is filled by one call and read by a
 * later one, so mission_goto or landing_check must run before mission_run or landing_goto. Server
 * replies arrive through Volley and go back to the page as javascript: URLs.
 */
package com.valtalio.mkp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ValtalioMissionDialog extends Dialog {
	private static final String TAG = "ValtalioMissionDialog";
    private static final String PREFS_NAME = "valtalio_awards_prefs";
    /**
     * Flag that reads true until isFirst has run once, after which it is stored as false.
     */
    private static final String PRFS_KEY = "valtalio_awards_first";

	private WebView webView;
	private RelativeLayout layoutLoading;
	private ProgressBar progressBar;
    private String googleId;
    private String deviceId;
    private String uid;

	// set by the page: 1 closes the dialog, 2 lets the page handle closing, 3 blocks closing
	private int checkRoot;
    /**
     * Slots hold 0 the point or landing URL, 1 smType, 2 mId, 3 adType, 4 adId, 5 package name and
     * 6 ext, as written by mission_goto and landing_check.
     */
    private String[] gotoLink = new String[8];

	public ValtalioMissionDialog(Context context, String uid, String googleId, String deviceId) {
		// The no-title-bar theme makes the dialog fill the screen, and the white window background
		// shows until the page draws.
		super(context, android.R.style.Theme_Black_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		this.uid = uid;
		this.googleId = googleId;
		this.deviceId = deviceId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fmi_award_layout_dialog);
		layoutLoading = findViewById(R.id.loading);
		progressBar = findViewById(R.id.progressBar);
		webView = findViewById(R.id.webView);
		// Only on the first dialog ever shown are history and cache wiped, because isFirst also
		// clears its own flag.
		if(isFirst()) {
            webView.clearHistory();
            webView.clearCache(true);
        }
		webView.setWebViewClient(new WebViewClientClass());
		// Page scripts reach AndroidBridge as window.android, and its annotated methods are all
		// they can call.
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
		
		// When checkRoot is anything but 1, move events are consumed, so the page cannot be
		// dragged or scrolled while taps still pass through.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(checkRoot==1) {
					return false;
				} else {
					if(event.getAction()==MotionEvent.ACTION_MOVE){
		                  return true;
		            }
	                return false;
				}
			}
		});
		
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fmi_award_anim_rotator);
		animation.setRepeatCount(Animation.INFINITE);
		progressBar.startAnimation(animation);
		webView.loadUrl(getUrl());
		// Set after loadUrl so the dialog starts in the plain close mode until the page calls
		// sendRoot.
		checkRoot = 1;
	}

	/**
	 * Returns true only the first time it is called for this app's stored preferences; that call
	 * also writes false, so calling it has a side effect.
	 */
	private boolean isFirst() {
        Boolean result = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PRFS_KEY, true);
        if(result) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(PRFS_KEY, false);
            editor.apply();
        }
        return result;
    }

    private String getUrl() {
		// Each pair is appended with "&", so the base constant must already carry a query part.
		StringBuffer strUrl = new StringBuffer(ValtalioConstants.MISSION_OFFERWALL_URL);
		strUrl.append("&uid=").append(uid);
		strUrl.append("&adid=").append(googleId);
		strUrl.append("&puid2=").append(deviceId);
		return strUrl.toString();
	}
	
	/**
	 * Package lookup is the install test: a NameNotFoundException means the package is absent and
	 * gives false.
	 */
	private boolean isPackageInstalled(String pkgName, Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Dialog.cancel also runs on the back key, so checkRoot decides that too. In mode 1 the
	 * callback gets CLOSE, 0 and an empty five-slot array before closing. Mode 2 only calls the
	 * page's fnClose, so the page must set mode 1 through sendRoot before closebox, or closebox
	 * just calls fnClose again. Any other value does nothing.
	 */
	public void cancel() {
		if (checkRoot == 1) {
			ValtalioAwards.resultCallback.onCallback(ValtalioAwards.AlertCode.CLOSE, 0, new String[5], getContext());
			super.cancel();
		} else if (checkRoot == 2) {
			webView.loadUrl("javascript:fnClose();");
		} else if (checkRoot == 3) {
			Toast.makeText(getContext().getApplicationContext(), "앱실행 버튼을 클릭하여 주십시오.", Toast.LENGTH_LONG).show();
		}
	}

	private class WebViewClientClass extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto links go to a mail app, and returning true keeps the WebView from loading
			// them; a missing mail app is only logged.
			if(url.startsWith("mailto:")){
				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				try {
					getContext().startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			} else {
				// Only the ad server's own pages stay here, with the bridge; other links go to the system.
				return ValtalioSpecialAdDialog.openLink(getContext(), view, url);
			}
		}
        @Override
        public void onPageFinished(WebView view, String url) {
            // The loading overlay is removed on the first finished page, and the field is nulled
            // so later pages skip this.
            if(layoutLoading != null){
                ((RelativeLayout) layoutLoading.getParent()).removeView(layoutLoading);
                layoutLoading = null;
            }
        }
	 }
	
	private class AndroidBridge {
		@JavascriptInterface
		public void closebox() {
			// the bridge runs on its own thread; cancel drives the WebView, so it runs on the UI thread
			webView.post(new Runnable() {
				@Override
				public void run() {
					cancel();
				}
			});
		}

		@JavascriptInterface
		public boolean checkpkg(String pkg) {
			return isPackageInstalled(pkg, getContext());
		}

		@JavascriptInterface
		public void dialogshow(String msg) {
			Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void sendRoot(int num) {
			// No range check is made, so values other than 1, 2 or 3 make cancel do nothing and
			// still block dragging.
			checkRoot = num;
		}

		@JavascriptInterface
		public void mission_run() {
			// Uses the package stored by the last mission_goto or landing_check;
			// getLaunchIntentForPackage gives null when the package has no launchable activity,
			// and then nothing starts.
			if(gotoLink[5] != null && !gotoLink[5].equals("")) {
				PackageManager pmg = getContext().getPackageManager();
				Intent i = pmg.getLaunchIntentForPackage(gotoLink[5]);
				if (i != null) {
					getContext().startActivity(i);
				}
			}
		}

		@JavascriptInterface
		public void mission_goto(String smType, String mId, String adType, String adId, String pkg, String ext, String point) {
			gotoLink[0] = point;
			gotoLink[1] = smType;
			gotoLink[2] = mId;
			gotoLink[3] = adType;
			gotoLink[4] = adId;
			gotoLink[5] = pkg;
			gotoLink[6] = ext;

			// The request repeats the user and device ids with the mission fields; the reply comes
			// back on the main thread, where Volley delivers it, so the WebView can be driven from
			// it.
			StringBuffer strUrl = new StringBuffer(ValtalioConstants.MISSION_URL);
			strUrl.append("?ad_type=").append(adType);
			strUrl.append("&aid=").append(adId);
			strUrl.append("&mid=").append(mId);
			strUrl.append("&uid=").append(uid);
			strUrl.append("&adid=").append(googleId);
			strUrl.append("&puid2=").append(deviceId);
			strUrl.append("&smtype=").append(smType);
			strUrl.append("&point=").append(point);
			
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, strUrl.toString(), (JSONObject) null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// Code 10 hands smType, the quoted ad id and the server's ResultPoint to
						// the page's fnMissoinShow, and code 200 shows an already-joined toast.
						// Any other code, bad JSON or a network error picks one of two failure
						// toasts by smType, "3" or any other value.
						if (response.getInt("ResultCode") == 10) {
							webView.loadUrl("javascript:" + "fnMissoinShow(" + gotoLink[1] + ", '" + gotoLink[4] + "', " + response.getInt("ResultPoint") + ");");
						} else if (response.getInt("ResultCode") == 200) {
							Toast.makeText(getContext().getApplicationContext(), "이미 참여하였습니다.", Toast.LENGTH_SHORT).show();
						} else {
							if (gotoLink[1].equals("3")) {
								Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						if (gotoLink[1].equals("3")) {
							Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
						}
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (gotoLink[1].equals("3")) {
						Toast.makeText(getContext().getApplicationContext(), "출석충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getContext().getApplicationContext(), "럭키충전에 참여할 수 없습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue().add(request);
		}
		
		@JavascriptInterface
		public void landing_check(String smType, String mId, String adType, String adId, String pkg, String ext) {
			Boolean installCheck = isPackageInstalled(pkg, getContext());
			// Cleared first so landing_goto cannot open a URL left from an earlier ad before this
			// reply arrives.
			gotoLink[0] = "";
			gotoLink[1] = smType;
			gotoLink[2] = mId;
			gotoLink[3] = adType; //ad_type
			gotoLink[4] = adId; //aid
			gotoLink[5] = pkg;
			gotoLink[6] = ext;

			// An installed package ends the flow with a toast and no server request.
			if(installCheck) {
				Toast.makeText(getContext().getApplicationContext(), "이미 앱이 설치되어 있습니다.", Toast.LENGTH_LONG).show();
			} else {
				StringBuffer strUrl = new StringBuffer("https://ad.sdk-provider.example/app/common/landing.php");
				strUrl.append("?ad_type=").append(adType);
				strUrl.append("&aid=").append(adId);
				strUrl.append("&mid=").append(mId);
				strUrl.append("&uid=").append(uid);
				strUrl.append("&adid=").append(googleId);
				strUrl.append("&puid2=").append(deviceId);
				strUrl.append("&deviceModel=").append(DeviceInfo.getModel());
				strUrl.append("&carrier=").append(DeviceInfo.getCarrier(getContext()));
				strUrl.append("&cParam1=").append(DeviceInfo.getAndroidId(getContext()));
				strUrl.append("&cParam2=").append(DeviceInfo.getVersion());
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, strUrl.toString(), (JSONObject) null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("ResultCode") == 10) {
								gotoLink[0] = response.getString("LandingURL");
								webView.loadUrl("javascript:" + "fnReadShow();");
							} else if (response.getInt("ResultCode") == 2000) {
								if (gotoLink[1].equals("3") || gotoLink[1].equals("4")) {
									gotoLink[0] = "market://details?id=" + gotoLink[5];
									webView.loadUrl("javascript:" + "fnReadShow();");
								} else {
									Toast.makeText(getContext().getApplicationContext(), "이미 광고에 참여하셨습니다.", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getContext().getApplicationContext(), "광고에 참여할 수 없는 기기 입니다.", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getContext().getApplicationContext(), "광고에 참여에 실패하였습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getContext().getApplicationContext(), "광고에 참여에 실패하였습니다. 잠시후 참여하십시오.", Toast.LENGTH_SHORT).show();
					}
				});
				VolleySingleton.getInstance(getContext().getApplicationContext()).getRequestQueue().add(request);
			}
		}

		@JavascriptInterface
		public void landing_goto() {
			// Does nothing until a landing reply has filled slot 0; an app missing for the link is
			// only logged.
			if(gotoLink[0] != null && !gotoLink[0].equals("")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoLink[0]));
				try {
					getContext().startActivity(i);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}

				// For ext "1" or "5", ValtalioAwards.installCheck gets adType, adId, package and
				// mId, in that order, so the install can be followed; from Android 8 on the
				// AppCheckScheduler is also started.
				if(gotoLink[6].equals("1") || gotoLink[6].equals("5")) {
                    ValtalioAwards.installCheck(gotoLink[3], gotoLink[4], gotoLink[5], gotoLink[2]);
				    
				    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				    	AppCheckScheduler.startScheduler(ValtalioAwards.context);
				    }
				}
			}
		}

		@JavascriptInterface
		public void copytext(String infoRcmdrCode) {
			// Uses the older android.text ClipboardManager, whose setText stores plain text, then
			// confirms with an alert that has one dismiss button.
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(infoRcmdrCode);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setMessage("클립보드에 복사되었습니다.");
			builder.show();
		}

		@JavascriptInterface
		public void share(String str, String rcmdrCode) {
			// The chooser lets the user pick any app that accepts text/plain; the code goes in as
			// the subject and str as the body.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(Intent.EXTRA_SUBJECT, rcmdrCode);
			i.putExtra(Intent.EXTRA_TEXT, str);
			i.putExtra(Intent.EXTRA_TITLE, "공유하기");
			i.setType("text/plain");
			getContext().startActivity(Intent.createChooser(i, "공유하기"));
		}
	}
}
