/*
 * Shows a list of video entries built from a JSON string passed in the fragment arguments, and
 * opens a player screen when an entry is tapped. newInstance stores the JSON under one argument
 * key. onActivityCreated parses its "video" array, inflates one item view per element, fills in
 * thumbnail, title, author and a minutes:seconds play time, and tags each item with its video URL.
 * One shared click listener reads that tag back and passes it to PlayerActivity as the "url"
 * extra. When the arguments are absent, the array is empty or parsing fails, the whole fragment
 * view is hidden.
 */
package com.alvenor.awards.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.news.PlayerActivity;
import com.alvenor.awards.utils.StringUtil;
import com.alvenor.awards.utils.network.HttpConnectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VODFragment extends Fragment {

    private static final String TAG = "VODFragment";
    private static final String ARGS_JSON_DATA = "jsonData";

    public static VODFragment newInstance(String jsonData) {
        VODFragment fragment = new VODFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_JSON_DATA, jsonData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vod, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Items are built only while attached, because inflation and image loading both need the
        // activity.
        if(getActivity() == null || !isAdded())
            return;

        try {
            if(getArguments() != null) {
                // A missing argument defaults to an empty string, which JSONObject rejects with a
                // JSONException, so the catch below hides the view.
                JSONObject obj = new JSONObject(getArguments().getString(ARGS_JSON_DATA, ""));
                // optString returns the value as text, so the array is parsed again from that
                // text; a missing "video" key gives an empty string and a JSONException.
                JSONArray jsonArr  = new JSONArray(obj.optString("video"));

                if(jsonArr == null || jsonArr.length() == 0) {
                    getView().setVisibility(View.GONE);
                    return;
                }
                // The fragment_vod root is used directly as the list, so each item is appended to
                // it in array order.
                LinearLayout layoutRoot = (LinearLayout)getView();
                HttpConnectManager connectManager = HttpConnectManager.getInstance(getActivity());
                for(int i = 0; i < jsonArr.length(); i++){
                    JSONObject objVOD = (JSONObject)jsonArr.get(i);

                    // getString throws when any of these five keys is missing; the loop then stops
                    // and the whole view is hidden, including items already added.
                    String sTitle = objVOD.getString("Title");
                    String sAuthor = objVOD.getString("Author");
                    String sThumbUrl = objVOD.getString("Thumbnail");
                    String sVODUrl = objVOD.getString("VideoUrl");
                    String sPlayTime = objVOD.getString("PlayTime");

                    View layoutVOD = View.inflate(getActivity(), R.layout.view_vod_item, null);
                    ImageView ivThumb = layoutVOD.findViewById(R.id.imgThumb);
                    TextView tvTitle = layoutVOD.findViewById(R.id.txtTitle);
                    TextView tvPlayTime = layoutVOD.findViewById(R.id.txtPlayTime);
                    TextView tvAuthor = layoutVOD.findViewById(R.id.txtAuthor);

                    connectManager.ImageLoaderRequest(ivThumb, sThumbUrl, R.drawable.img_empty_vod_thumbnail, R.drawable.img_empty_vod_thumbnail);
                    tvTitle.setText(StringUtil.evl(sTitle, ""));
                    tvAuthor.setText(StringUtil.evl(sAuthor, ""));

                    // PlayTime is read as a whole number of seconds and shown through
                    // FomatterMinSec.
                    int iPlayTime = Integer.parseInt(StringUtil.evl(sPlayTime,"0"));
                    tvPlayTime.setText(FomatterMinSec(iPlayTime));

                    // The URL is carried on the view tag so one listener can serve every item.
                    layoutVOD.setTag(sVODUrl);
                    layoutVOD.setOnClickListener(mVODClickListener);

                    layoutRoot.addView(layoutVOD);
                }
            }else{
                getView().setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            getView().setVisibility(View.GONE);
        }
    }

    View.OnClickListener mVODClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sVODUrl = v.getTag().toString();

            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("url", sVODUrl);
            startActivity(intent);
        }
    };

    /**
     * Formats seconds as two-digit minutes and seconds. For example, 7 gives "00:07" and 45 gives
     * "00:45", while 125 splits into 2 minutes and 5 seconds and gives "02:05". Minutes above 99
     * print with more digits, so 6000 gives "100:00".
     */
    private String FomatterMinSec(int iSec) {
        if(iSec < 60){
            return iSec < 10 ? "00:0" + iSec : "00:"+ iSec;
        }else{
            int iMin = iSec / 60;
            iSec = iSec % 60;
            return (iMin < 10 ? "0" + iMin : String.valueOf(iMin)) + ":" + (iSec < 10 ? "0"+ iSec : String.valueOf(iSec));
        }
    }
}
