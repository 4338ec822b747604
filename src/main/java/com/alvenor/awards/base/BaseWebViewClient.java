/*
 * Routes WebView navigation and shows a loading dialog while each page loads. Both
 * shouldOverrideUrlLoading overloads go through handleUri. handleUri sends intent:, tvcast: and
 * other non-http schemes to activities, and passes http(s) URLs to the owning fragment's loadUrl.
 * onPageStarted shows the shared LoadingDialog for the view's Activity, and onPageFinished lets
 * the fragment process the page before force-hiding that dialog. For this to work, the view's
 * context must be an Activity, and the fragment given to the constructor must be attached while
 * navigation happens.
 */
package com.alvenor.awards.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvenor.awards.R;
import com.alvenor.awards.news.PlayerActivity;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.tools.LoadingDialog;

import java.net.URLDecoder;

/**
 * WebView에서 기본으로 사용하는 WebViewClient 클래스.
 * URL 로딩, 에러 처리, 로딩 화면 처리를 하며 로깅을 위한 클래스
 */
public class BaseWebViewClient extends WebViewClient {
	
	private static final String TAG = "BaseWebViewClient";
	
	private BaseWebFragment fragWeb;
	
	public BaseWebViewClient(BaseWebFragment fragWeb) {
		this.fragWeb = fragWeb;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// The request-based overload is the one called on API 24 and later; both overloads end in
		// the same handling.
		return handleUri(view, request.getUrl());
		}
		
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return handleUri(view, Uri.parse(url));
	}

	/**
	 * URL Intent handling.
	 * @param view
	 * @param uri
     */
	private boolean handleUri(WebView view, Uri uri)
	{
		final String url = uri.toString();
		Log.d(TAG, "handleUri(). url : " + url);

		try
		{
			if (url.startsWith("intent:"))
			{
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

				if (fragWeb.getActivity().getPackageManager().resolveActivity(intent, 0) == null
						&& intent.getPackage() != null)
				{
					// 해당 app을 설치할 수 있도록 market로 redirect
					final String packagename = intent.getPackage();
					final Uri marketUri = Uri.parse("market://search?q=pname:" + packagename);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					fragWeb.startActivity(marketIntent);
				}
				else
				{
					// intent의 data URI를 ACTION_VIEW로 실행
					final Uri viewUri = Uri.parse(intent.getDataString());
					// Otherwise, which covers a resolvable intent or one with no package, only the
					// intent's data URI is opened with ACTION_VIEW.
					Intent intent2 = new Intent(Intent.ACTION_VIEW, viewUri);
					fragWeb.startActivity(intent2);
				}
				// Returning true stops the WebView from trying to load the intent: URL itself.
				return true;
			}
			else if (url.startsWith("tvcast:"))
			{
				final Uri viewUri = Uri.parse(url);
				Intent intent = new Intent(fragWeb.getActivity(), PlayerActivity.class);
				// The player gets the percent-decoded value of the url query parameter; if that
				// parameter is missing, decode receives null and throws, and the catch turns this
				// into a false return.
				intent.putExtra("url", URLDecoder.decode(viewUri.getQueryParameter("url"), "utf-8"));
				fragWeb.startActivity(intent);
				return true;
			}
			else if (!url.startsWith("http://") && !url.startsWith("https://"))
			{
				// 나머지 스키마가 정의되지 않은 스킴의 경우
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Any other scheme, such as tel: or mailto:, goes to whichever app handles
				// ACTION_VIEW for it.
				fragWeb.startActivity(intent);
				return true;
			}
			else
			{
				// http and https pages are loaded through the fragment's loadUrl with this view.
				fragWeb.loadUrl(view, url);
			}
		}
		catch (Exception e)
		{
			// Any failure above, such as a malformed intent URI or no activity able to start,
			// returns false and leaves the URL to the WebView.
			return false;
		}

		return false;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap icon) {
		super.onPageStarted(view, url, icon);

		// The cast assumes the WebView was created with an Activity context.
		LoadingDialog.getInstance((Activity) view.getContext()).show();
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// The fragment's page-finished handling runs before the loading dialog is hidden.
		fragWeb.processPageFinished(view, url);
		
		LoadingDialog.getInstance((Activity) view.getContext()).forceHide();
	}
	
	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		// The handler is held until the user chooses: confirm lets the load continue despite the
		// certificate error, and cancel stops it.
		AlertDialogManager.showAlertDialog(fragWeb.getActivity(), R.string.alert_error_ssl_cert_invalid,
				R.string.alert_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 사용자가 확인한 경우 SSL 인증서 오류를 무시하고 진행
						handler.proceed();
					}
				}, R.string.alert_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Converts the newer error callback into the older signature so both paths share one
		// handler.
		onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		
		Log.d(TAG, "onReceivedError(). error code : " + errorCode);
		
		if (failingUrl.startsWith("snslib://")) {
			return;
		}
	}
	
}
