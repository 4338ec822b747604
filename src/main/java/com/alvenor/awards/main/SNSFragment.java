/*
 * Shows five link rows, and each row opens one URL from the JSON argument in the in-app browser.
 * The factory stores the JSON, and onCreateView finds the five rows. onActivityCreated registers
 * one shared click listener and then reads URL1 to URL5 into fields. The listener maps each row's
 * id to its link and its title string, and ignores a tap while that link is blank.
 */
package com.alvenor.awards.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvenor.awards.R;
import com.alvenor.awards.browser.WebBrowserActivity;

import org.json.JSONObject;

public class SNSFragment extends Fragment {
    private static final String TAG = "SNSFragment";
    private static final String ARGS_JSON_DATA = "jsonData";
    /**
     * Links start empty, so a tap made before parsing, or after parsing fails, does nothing.
     */
    private String msLink1 = "";
    private String msLink2 = "";
    private String msLink3 = "";
    private String msLink4 = "";
    private String msLink5 = "";
    private LinearLayout layoutPage1;
    private LinearLayout layoutPage2;
    private LinearLayout layoutPage3;
    private LinearLayout layoutPage4;
    private LinearLayout layoutPage5;


    public static SNSFragment newInstance(String jsonData) {
        SNSFragment fragment = new SNSFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_DATA, jsonData);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sns, container, false);

        layoutPage1 = view.findViewById(R.id.layoutPage1);
        layoutPage2 = view.findViewById(R.id.layoutPage2);
        layoutPage3 = view.findViewById(R.id.layoutPage3);
        layoutPage4 = view.findViewById(R.id.layoutPage4);
        layoutPage5 = view.findViewById(R.id.layoutPage5);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) return;
        // Listeners are set before parsing, so the rows respond even when the JSON is bad; their
        // empty links then turn the taps into no-ops.
        layoutPage1.setOnClickListener(mClickListener);
        layoutPage2.setOnClickListener(mClickListener);
        layoutPage3.setOnClickListener(mClickListener);
        layoutPage4.setOnClickListener(mClickListener);
        layoutPage5.setOnClickListener(mClickListener);

        try {
            if (getArguments() != null) {

                // getString throws on the first missing key, so the links after it keep their
                // earlier values. For example, if URL3 is absent, URL1 and URL2 are set while URL3
                // to URL5 stay empty.
                JSONObject jsonObject = new JSONObject(getArguments().getString(ARGS_JSON_DATA, ""));

                msLink1 = jsonObject.getString("URL1");
                msLink2 = jsonObject.getString("URL2");
                msLink3 = jsonObject.getString("URL3");
                msLink4 = jsonObject.getString("URL4");
                msLink5 = jsonObject.getString("URL5");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutPage1:
                    // Row 1 opens only when its link is not null, not empty and not the word null
                    // in any letter case, so a link of NULL is skipped too.
                    if (msLink1 == null || "".equals(msLink1) || "null".equals(msLink1.toLowerCase())) return;
                    // Each row passes its own string resource as the browser title and its link as
                    // the url extra.
                    Intent intent1 = new Intent(getActivity(), WebBrowserActivity.class);
                    intent1.putExtra("title", getString(R.string.sns_link1));
                    intent1.putExtra("url", msLink1);
                    startActivity(intent1);
                    break;
                case R.id.layoutPage2:
                    // Rows 2 to 5 repeat the same blank check and launch with their own link and
                    // title.
                    if (msLink2 == null || "".equals(msLink2) || "null".equals(msLink2.toLowerCase())) return;
                    Intent intent2 = new Intent(getActivity(), WebBrowserActivity.class);
                    intent2.putExtra("title", getString(R.string.sns_link2));
                    intent2.putExtra("url", msLink2);
                    startActivity(intent2);
                    break;
                case R.id.layoutPage3:
                    if (msLink3 == null || "".equals(msLink3) || "null".equals(msLink3.toLowerCase())) return;
                    Intent intent3 = new Intent(getActivity(), WebBrowserActivity.class);
                    intent3.putExtra("title", getString(R.string.sns_link3));
                    intent3.putExtra("url", msLink3);
                    startActivity(intent3);
                    break;
                case R.id.layoutPage4:
                    if (msLink4 == null || "".equals(msLink4) || "null".equals(msLink4.toLowerCase())) return;
                    Intent intent4 = new Intent(getActivity(), WebBrowserActivity.class);
                    intent4.putExtra("title", getString(R.string.sns_link4));
                    intent4.putExtra("url", msLink4);
                    startActivity(intent4);
                    break;
                case R.id.layoutPage5:
                    if (msLink5 == null || "".equals(msLink5) || "null".equals(msLink5.toLowerCase())) return;
                    Intent intent5 = new Intent(getActivity(), WebBrowserActivity.class);
                    intent5.putExtra("title", getString(R.string.sns_link5));
                    intent5.putExtra("url", msLink5);
                    startActivity(intent5);
                    break;
            }
        }
    };
}
