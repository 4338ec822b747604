/*
 * WebView-only fragment. Its layout holds just the WebView, which onActivityCreated sets up and
 * gives getMainUrl() once the fragment is attached, and pause and resume are passed on to the
 * WebView.
 */
package com.alvenor.awards.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseWebOneViewFragment;

public class WebViewWithoutBannerFragment extends BaseWebOneViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_without_banner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || !isAdded())
            return;

        setupMainWebView(getView().findViewById(R.id.webView));
        loadUrl(getMainUrl());
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainWebView().onResume();
    }

    @Override
    public void onPause() {
        // The WebView is paused before super.onPause, the reverse of the resume order.
        getMainWebView().onPause();

        super.onPause();
    }
}
