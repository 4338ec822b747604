/*
 * Hosts the browser's WebView with back, forward and close buttons. The buttons are found in
 * onCreateView and wired in onActivityCreated once the host check passes; the WebView is set up
 * there too and given getMainUrl(). After each page finishes, the buttons' selected state is
 * updated from the WebView history, and resume and pause are passed on to the WebView.
 */
package com.alvenor.awards.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseWebOneViewFragment;

public class WebBrowserFragment extends BaseWebOneViewFragment {

    private ImageButton mbtnBackward;
    private ImageButton mbtnForeward;
    private ImageButton mbtnClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser, container, false);

        mbtnBackward = view.findViewById(R.id.btnBackward);
        mbtnForeward = view.findViewById(R.id.btnForeward);
        mbtnClose = view.findViewById(R.id.btnClose);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || !isAdded())
            return;

        mbtnBackward.setOnClickListener(mClickListener);
        mbtnForeward.setOnClickListener(mClickListener);
        mbtnClose.setOnClickListener(mClickListener);

        setupMainWebView(getView().findViewById(R.id.webView));
        loadUrl(getMainUrl());
    }

    /**
     * The listener is built when the fragment is constructed, so it already exists when
     * onActivityCreated attaches it. Back and forward move only when the history allows, and close
     * finishes the whole host activity.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WebView webView = getMainWebView();

            switch (v.getId()) {
                case R.id.btnBackward:
                    if (webView.canGoBack())
                        webView.goBack();
                    break;

                case R.id.btnForeward:
                    if (webView.canGoForward())
                        webView.goForward();
                    break;

                case R.id.btnClose:
                    getActivity().finish();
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
        // The WebView is paused before the fragment's own pause, the reverse of onResume, where it
        // resumes after super.
        getMainWebView().onPause();

        super.onPause();
    }

    @Override
    protected void processPageFinished(WebView view, String url) {
        // Selected marks a direction that has history. On the middle of three visited pages both
        // buttons are selected; on the newest page only back is.
        if (view.canGoBack())
            mbtnBackward.setSelected(true);
        else
            mbtnBackward.setSelected(false);
        
        if (view.canGoForward())
            mbtnForeward.setSelected(true);
        else
            mbtnForeward.setSelected(false);
    }
}
