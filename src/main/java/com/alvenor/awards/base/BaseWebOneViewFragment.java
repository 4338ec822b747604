package com.alvenor.awards.base;

import android.webkit.WebView;

import com.alvenor.awards.utils.network.HttpConnectManager;

import java.util.HashMap;

public class BaseWebOneViewFragment extends BaseWebFragment {
	
	private static final String TAG = "BaseWebOneViewFragment";
	
	protected WebView mwebViewMain;
	protected String msMainUrl = "";
	/** The parameters of a postUrl asked for before the WebView existed. */
	private HashMap<String, String> mmapMainPostParams;
	
	/**
	 * WebView 초기화 설정.
	 */
	public void setupMainWebView(WebView webView) {
		setupWebView(webView);
		mwebViewMain = webView;
	}
	
	/**
	 * URL을 로드
	 * @param url
	 */
	public void loadUrl(String url) {
		// A post asked for before the WebView existed is sent as a post, with its parameters.
		HashMap<String, String> params = mmapMainPostParams;
		mmapMainPostParams = null;
		if (params != null && url != null && url.equals(msMainUrl)) {
			postUrl(url, params);
			return;
		}
		msMainUrl = url;
		
		if (mwebViewMain == null) {
			return;
		}
		
		if (url != null) {
			loadUrl(mwebViewMain, url);
		}
	}
	
	/**
	 * URL로 post 요청.
	 * @param url
	 * @param params
     */
	public void postUrl(String url, HashMap<String, String> params) {
		msMainUrl = url;
		
		if (mwebViewMain == null) {
			mmapMainPostParams = params;
			return;
		}
		
		if (url != null) {
			// A form body, so without the query string's leading "?"
			String postData = HttpConnectManager.getStringParamFromMap(params).replaceFirst("^\\?", "");
			mwebViewMain.postUrl(url, postData.getBytes());
		}
		
	}
	
	/**
	 * 뒤로 가기 처리. webview back 처리, 이전 fragment 로 back 처리.
	 * @return true - Activity에서는 그냥 종료 처리를 한다. / false - Activity에서는 handleBackPress 를 하지 않도록 함.
	 */
	public boolean handleBackPress() {
		return handleBackPress(mwebViewMain);
	}
	
	/**
	 * 메인 WebView getter
	 * @return
	 */
	public WebView getMainWebView() {
		return mwebViewMain;
	}
	
	/**
	 * 메인 URL getter
	 * @return
	 */
	public String getMainUrl() {
		return msMainUrl;
	}
	
}
