/*
 * Shows the headline notice bar and the home logo image at the top of the main page. The factory
 * stores a JSON string and a show flag in the arguments. onCreateView finds the views;
 * onActivityCreated then reads the JSON, fills the notice text, keeps the headline URL for the
 * click handler and picks the logo image. A click on the notice bar opens the news tab with that
 * URL, and a click on the home image opens the in-app browser.
 */
package com.alvenor.awards.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.TabsActivity;
import com.alvenor.awards.browser.WebBrowserActivity;

import org.json.JSONObject;

import java.io.FileInputStream;

public class MainImageFragment extends Fragment {
    private static final String ARGS_JSON_DATA = "jsonData";
    private static final String ARGS_IS_SHOW_NOTICE = "isShowNotice";
    LinearLayout mlayoutNoticeBar;
    TextView mtxtNotice;
    ImageView mimgHome;
    ImageView mimgLogo;
    /**
     * Set from HeadLineURL. It stays null if parsing fails, and goNewsTab then receives null.
     */
    String msHeadLineUrl;

    public static MainImageFragment newInstance(String jsonData, boolean isShowNotice) {
        MainImageFragment fragment = new MainImageFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_DATA, jsonData);
        args.putBoolean(ARGS_IS_SHOW_NOTICE, isShowNotice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_main_image, container, false);
        mlayoutNoticeBar = view.findViewById(R.id.layoutNoticeBar);
        mtxtNotice = view.findViewById(R.id.txtNotice);
        mimgHome = view.findViewById(R.id.imgHome);
        mimgLogo = view.findViewById(R.id.imgLogo);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        mlayoutNoticeBar.setOnClickListener(mClickListener);
        mimgHome.setOnClickListener(mClickListener);
        try {
            if (getArguments() != null) {
                // A missing JSON argument becomes an empty string, which fails to parse. getString
                // also throws when HeadLineMsg or HeadLineURL is absent. In each case the outer
                // catch skips the remaining steps, so the text, the logo and the bar visibility
                // keep their layout defaults.
                JSONObject jsonObject = new JSONObject(getArguments().getString(ARGS_JSON_DATA, ""));
                String s = jsonObject.getString("HeadLineMsg");
                mtxtNotice.setText((s == null) ? "" : s);
                msHeadLineUrl = jsonObject.getString("HeadLineURL");

                // A downloaded home image replaces the bundled logo when one has been stored
                if (!"".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("com.alvenor.awards.HomeImageUrl", ""))) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_8888 keeps full colour and alpha in the decoded image.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Reads the file named img_home_bg from the app's private files. If the
                        // file is missing, the exception lands in the catch below, which falls
                        // back to the bundled logo.
                        FileInputStream in = getActivity().openFileInput("img_home_bg");
                        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                        in.close();

                        mimgLogo.setImageBitmap(bitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                        mimgLogo.setImageResource(R.drawable.img_home_logo);
                    }
                } else {
                    mimgLogo.setImageResource(R.drawable.img_home_logo);
                }


                // The flag defaults to shown when it is absent; MainFragment passes true.
                mlayoutNoticeBar.setVisibility(getArguments().getBoolean(ARGS_IS_SHOW_NOTICE, true) ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener serves both the notice bar and the home image, which it tells apart by view id.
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
                    // The home image opens this fixed address in the in-app browser, titled with
                    // the title_home string.
                    intent.putExtra("url", "http://awards-site.example/Movesite");
                    startActivity(intent);
                    break;
            }
        }
    };
}
