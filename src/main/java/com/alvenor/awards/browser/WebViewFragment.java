/*
 * WebView screen with a banner image that opens WebBrowserActivity at a fixed URL when tapped. The
 * WebView is set up and given getMainUrl() in onActivityCreated, and pause and resume are passed
 * on to it. The host shows or hides the banner through setHiddenBanner.
 */
package com.alvenor.awards.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseWebOneViewFragment;

public class WebViewFragment extends BaseWebOneViewFragment {

    private ImageView mimgBanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        mimgBanner = view.findViewById(R.id.imgBanner);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || !isAdded())
            return;

        mimgBanner.setOnClickListener(mClickListener);

        setupMainWebView(getView().findViewById(R.id.webView));
        loadUrl(getMainUrl());
    }

    /**
     * Only the banner is wired to this listener. The fixed address reaches WebBrowserActivity
     * through its URL extra.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBanner:
                    Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra(WebBrowserActivity.INTENT_EXTRA_URL, "http://app.example/Movesite");
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        getMainWebView().onResume();
    }

    @Override
    public void onPause() {
        getMainWebView().onPause();

        super.onPause();
    }

    /**
     * This reads mimgBanner, which onCreateView assigns, so it must be called after the fragment's
     * view exists.
     */
    public void setHiddenBanner(boolean isHiddenBanner) {
        if (isHiddenBanner)
            mimgBanner.setVisibility(View.GONE);
        else
            mimgBanner.setVisibility(View.VISIBLE);
    }

    public boolean isHiddenBanner() {
        // Both INVISIBLE and GONE count as hidden, so true covers any banner that is not visible,
        // not only one hidden through setHiddenBanner.
        if (mimgBanner.getVisibility() != View.VISIBLE)
            return true;
        else
            return false;
    }
}
