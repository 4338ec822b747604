/*
 * Shows only the headline notice bar. The JSON argument supplies the message text and a URL, and a
 * tap on the bar opens the news tab with that URL. It reads the same HeadLineMsg and HeadLineURL
 * keys as the image section does, but without the logo.
 */
package com.alvenor.awards.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;

import org.json.JSONObject;

public class NoticeFragment extends Fragment {
    private static final String ARGS_JSON_DATA = "jsonData";
    LinearLayout mlayoutNoticeBar;
    TextView mtxtNotice;
    /**
     * Filled in onActivityCreated. It is null before then or when parsing fails, and a click then
     * passes null to goNewsTab.
     */
    String msHeadLineUrl;

    public static NoticeFragment newInstance(String jsonData) {
        NoticeFragment fragment = new NoticeFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_DATA, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        mlayoutNoticeBar = view.findViewById(R.id.layoutNoticeBar);
        mtxtNotice = view.findViewById(R.id.txtNotice);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        mlayoutNoticeBar.setOnClickListener(mClickListener);
        try {
            if (getArguments() != null) {
                // An absent argument becomes an empty string, which fails to parse. A missing key
                // also throws. The catch then leaves the layout's default text in place.
                JSONObject jsonObject = new JSONObject(getArguments().getString(ARGS_JSON_DATA, ""));
                String s = jsonObject.getString("HeadLineMsg");
                mtxtNotice.setText((s == null) ? "" : s);
                msHeadLineUrl = jsonObject.getString("HeadLineURL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the clicked view's id; an id with no case does nothing.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutNoticeBar:
                    TabsActivity.getInstance().goNewsTab(msHeadLineUrl);
                    break;
                case R.id.imgHome:
                    Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_home));
                    intent.putExtra("url", "http://awards-site.example/Movesite");
                    startActivity(intent);
                    break;
            }
        }
    };
}
