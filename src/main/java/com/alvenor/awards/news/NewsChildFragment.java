/*
 * Shows one web page as a tab. The view comes from its own layout, and once the host activity
 * exists, the inherited setup is bound to that layout's web view and the main URL is loaded into
 * it.
 */
package com.alvenor.awards.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvenor.awards.R;
import com.alvenor.awards.base.BaseWebOneViewFragment;

public class NewsChildFragment extends BaseWebOneViewFragment {

    private static final String TAG = NewsChildFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_child, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops before getView() is used if the fragment is already detached.
        if(getActivity() == null || !isAdded()) {
            return;
        }

        setupMainWebView(getView().findViewById(R.id.webView));

        loadUrl(getMainUrl());

    }
}
