/*
 * Configures a WebView and connects it to the app. setupWebView installs a BaseWebViewClient and a
 * BaseWebChromeClient, JavaScript settings, a custom user agent and a JavaScript bridge named
 * Android. loadUrl sends the stored access token, user code and email from default shared
 * preferences as request headers, and postUrl posts form parameters. Calls from page scripts go
 * through AndroidBridge onto the main thread. Two codes are handled here and the rest go to the
 * subclass hook processJavaScript. Activity results are offered first to the chrome client so file
 * uploads get answered.
 */
package com.alvenor.awards.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvenor.awards.browser.WebBrowserActivity;
import com.alvenor.awards.utils.LocaleUtil;
import com.alvenor.awards.utils.OSUtil;
import com.alvenor.awards.utils.network.HttpConnectManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 클래스 설명 		 WebView 를 이용하여 HTML 문서를 표시하는 Base Fragment
 * 				 Fragment-> BaseWebFragment-> 각 WebFragment(자식) 상속
 * </pre>
 */
public class BaseWebFragment extends Fragment
{
	/**
	 * Set by setupWebView. onActivityResult calls mwebChromeClient directly, so setupWebView must
	 * run before any activity result arrives.
	 */
	protected BaseWebViewClient    mwebViewClient = null;
	protected BaseWebChromeClient  mwebChromeClient = null;

	private static final String TAG = "BaseWebFragment";

	protected void setupWebView(WebView web)
	{
		// Default clients; a subclass that needs its own passes them to the three-argument
		// overload.
		this.mwebViewClient = new BaseWebViewClient(this);
		this.mwebChromeClient = new BaseWebChromeClient(this);
		this.setupWebView(web, this.mwebViewClient, this.mwebChromeClient);
	}

	@SuppressWarnings("deprecation")
	protected void setupWebView(WebView web, BaseWebViewClient webViewClient, BaseWebChromeClient webChromeClient)
	{
		this.mwebViewClient = webViewClient;
		this.mwebChromeClient = webChromeClient;

		WebSettings webSettings = web.getSettings();

		// WebView 클라이언트 설정
		web.setWebViewClient(webViewClient);
		web.setWebChromeClient(webChromeClient);
		web.setHorizontalScrollBarEnabled(false);  // 수평 스크롤바를 사용하지 않는다.
		web.setVerticalScrollBarEnabled(true);     // 수직 스크롤바를 사용한다.

		// The smallest initial scale, together with the wide viewport and overview mode set below,
		// starts the page zoomed out to fit its width.
		web.setInitialScale(1);
		// Exposes AndroidBridge to page scripts as window.Android.
		web.addJavascriptInterface(new AndroidBridge(), "Android");
		web.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		web.setBackgroundColor(Color.TRANSPARENT);

		// Text 사이즈를 100%로 고정한다.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Keeps the system font-size setting from scaling page text; this branch runs from API
			// 15 on.
			web.getSettings().setTextZoom(100);
		}

		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// No cache, so every load goes to the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDefaultTextEncodingName("euc-kr");
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setLoadsImagesAutomatically(true);
		// Appends, for example, ;ko;AndroidAPP;package(com.alvenor.awards) to the default agent.
		// getActivity must be non-null here, so call this only while the fragment is attached.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + ";" + LocaleUtil.getLanguage() + ";AndroidAPP;package(" + getActivity().getPackageName() + ")");
	}

	/* UrlLoading */
	protected void loadUrl(WebView webView, String url)
	{
		// Does nothing while the fragment is detached, since the preferences and the app version
		// both need the activity.
		if(getActivity() == null)
		{
			return;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String accessToken = sharedPref.getString("com.alvenor.awards.AccessToken", "");
		String userCode   = sharedPref.getString("com.alvenor.awards.UserCode", "");
		String userInfoEmail   = sharedPref.getString("com.alvenor.awards.UserEmailAddress", "");

		Map<String,String> headers = new HashMap<String, String>();
		final String currentLanguage = LocaleUtil.getLanguage().toUpperCase();
		// Maps the UI language to the server's: KO gives ko, ZH gives zh, and anything else, for
		// example JA, gives en.
		final String serverLanguage = "KO".equals(currentLanguage) ? "ko" : "ZH".equals(currentLanguage) ? "zh" : "en";

		//헤더 버전 정보 추가
		headers.put("Version", OSUtil.getAppVersion(getActivity()));
		headers.put("Accept-Language", serverLanguage);

		// Values still at the empty default are left out rather than sent as empty headers.
		if(!"".equals(accessToken))
			headers.put("Authorization", accessToken);

		if(!"".equals(userCode))
			headers.put("UserCode", userCode);

		if(!"".equals(userInfoEmail))
			headers.put("Email", userInfoEmail);

		webView.loadUrl(url, headers);
	}

	/* Post 방식으로 URL 로드*/
	protected void postUrl(WebView webView, String url,HashMap<String,String> params)
	{
		if(webView == null || url == null) return;

		// A form body, so without the query string's leading "?"
		String postData =HttpConnectManager.getStringParamFromMap(params).replaceFirst("^\\?", "");
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		webView.postUrl(url, postData.getBytes());
	}

	/**
	 * Hook for subclasses. It receives each bridge code other than browser and newdepth, already
	 * on the main thread.
	 */
	protected void processJavaScript(String code, String param)
	{

	}

	/**
	 * Empty hook for subclasses to react to a finished page load.
	 */
	protected void processPageFinished(WebView web, String url)
	{

	}

	/**
	 * Returns true when the back press was used to step back in the page history; false means the
	 * caller should handle it.
	 */
	protected boolean handleBackPress(WebView webView)
	{
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return false;
	}

	/**
	 * Methods marked JavascriptInterface are called on a WebView background thread, so each one
	 * posts its work to the main looper before touching the activity.
	 */
	protected class AndroidBridge
	{
		@JavascriptInterface
		public void closeWeb()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may have been detached by the time the posted task runs.
					if (BaseWebFragment.this.getActivity() == null)
					{
						return;
					}

					BaseWebFragment.this.getActivity().finish();
				}
			});
		}

		@JavascriptInterface
		public void callAndroid(final String code, final String param)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (BaseWebFragment.this.getActivity() == null)
					{
						return;
					}

					if (code.equals("browser"))
					{
						try
						{
							// param is a JSON object whose URL field is read. An absent field
							// gives an empty string, and malformed JSON is logged and ignored.
							JSONObject json = new JSONObject(param);
							String url      = json.optString("URL", "");

							// 외부 웹브라우저로 표시
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// ACTION_VIEW hands the URL to an external app such as the device
							// browser.
							startActivity(intent);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else if (code.equals("newdepth"))
					{
						try
						{
                            JSONObject json = new JSONObject(param);
                            String url      = json.optString("URL", "");
                            String title    = json.optString("Title", "");

                            // Opens the URL as a new screen in the app's own WebBrowserActivity.
                            Intent intent = new Intent(BaseWebFragment.this.getActivity(), WebBrowserActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						BaseWebFragment.this.processJavaScript(code, param);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Results the chrome client consumed stop here; all others go to the default handling.
		if (mwebChromeClient.ActivityResult(requestCode, resultCode, intent))
		{
			return;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

}
