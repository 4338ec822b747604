/*
 * Binds a list of VoteColumn rows to a RecyclerView of vote items, styling each row by its
 * position into top, middle and normal tiers. The tier bounds come from two resource arrays
 * matched by index to the season-type keys, and are looked up on every bind using the season last
 * set through setSeasonType. Each bound row stores its position as the view tag, and one shared
 * click listener reads it back to open VoteDetailActivity with that row's fields. The detail
 * screen opens only when a non-empty access token is stored in default shared preferences;
 * otherwise a login alert is shown.
 */
package com.alvenor.awards.vote;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvenor.awards.R;
import com.alvenor.awards.tools.AlertDialogListener;
import com.alvenor.awards.tools.AlertDialogManager;
import com.alvenor.awards.utils.ColorUtil;
import com.alvenor.awards.utils.ImageUtil;

import java.util.ArrayList;

public class VoteListAdapter extends RecyclerView.Adapter<VoteListAdapter.ViewHolder> {

	/**
	 * Caches the child views of one view_vote_item row; the root view itself must be a
	 * LinearLayout, because it is cast to layoutContainer.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout layoutContainer;
		public ImageView imgThumb;
		public ImageView imgVote;
		public TextView txtRank;
		public TextView txtName;
		public TextView txtTitle;
		public TextView txtSubTitle;
		public TextView txtPercent;
		public ProgressBar pbPercent;

		public ViewHolder(View view) {
			super(view);

			layoutContainer = (LinearLayout)view;
			imgThumb = view.findViewById(R.id.imgThumb);
			imgVote = view.findViewById(R.id.imgVote);
			txtRank = view.findViewById(R.id.txtRank);
			txtName = view.findViewById(R.id.txtName);
			txtTitle = view.findViewById(R.id.txtTitle);
			txtSubTitle = view.findViewById(R.id.txtSubTitle);
			txtPercent = view.findViewById(R.id.txtPercent);
			pbPercent = view.findViewById(R.id.pbPercent);
		}
	}

	/**
	 * Kept by reference, so rows appear once the owner refills this same list and notifies the
	 * adapter.
	 */
	private ArrayList<VoteColumn> mList = null;

	private Context	mContext;

	private int miAwardType;
	private String msSeasonType;
	private String[] marrTabNames;
	private String[] marrTabTypes;
	/**
	 * Parallel arrays: entry j of marrMiddleOrder and of marrLastOrder holds the tier bounds for
	 * the season key at entry j of marrSeasonType.
	 */
	private String[] marrSeasonType;
	private String[] marrMiddleOrder;
	private String[] marrLastOrder;
	
	/**
	 * One listener serves every row; the clicked view's tag is the list position set in
	 * onBindViewHolder.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			String oAccessToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("com.alvenor.awards.AccessToken", "");
			
			// An empty or absent token takes the else branch and offers the login dialog instead
			// of opening details.
			if(!"".equals(oAccessToken)){
				int indexOfList = -1;
				if(v.getTag() != null){
					indexOfList = (Integer)v.getTag();
				}
	
				// A missing tag, or a position past the end of the list such as after the list was
				// cleared, does nothing.
				if(indexOfList != -1 && mList != null && mList.size() > indexOfList){
					VoteColumn voteColumn = mList.get(indexOfList);
					Intent it = new Intent(mContext, VoteDetailActivity.class);
					it.putExtra("candidateID", voteColumn.getCandidateID());
					it.putExtra("sort", voteColumn.getSort());
					it.putExtra("name", voteColumn.getName());
					it.putExtra("title", voteColumn.getTitle());
					it.putExtra("age", voteColumn.getAge());
					it.putExtra("bodyInfo", voteColumn.getBodyInfo());
					it.putExtra("votePercent", voteColumn.getVotePercent());
					it.putExtra("rank", voteColumn.getRank());
					it.putExtra("awardType", voteColumn.getAwardType());
					it.putExtra("sortType", voteColumn.getSortType());
					it.putExtra("seasonType", voteColumn.getSeasonType());
					it.putExtra("imgUrl", voteColumn.getImgUrl());
					// The tab name and type arrays are passed whole rather than per candidate, so
					// the detail screen gets the same tabs as this list.
					it.putExtra("CandidateTabName", marrTabNames);
					it.putExtra("CandidateTabType", marrTabTypes);
					mContext.startActivity(it);
				}
			}else{
				AlertDialogManager.showAlertDialog(mContext, R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(mContext), R.string.alert_cancel, null);
			}
		}
		
	};
	



	public VoteListAdapter(Context context, ArrayList<VoteColumn> list, int awardType, String seasonType, String[] tabNames, String[] tabTypes) {
		mContext	= context;
		mList = list;
		miAwardType = awardType;
		msSeasonType = seasonType;
		marrTabNames = tabNames;
		marrTabTypes = tabTypes;
		marrSeasonType = mContext.getResources().getStringArray(R.array.key_vote_season_type);
		marrMiddleOrder = mContext.getResources().getStringArray(R.array.vote_middle_order);
		marrLastOrder = mContext.getResources().getStringArray(R.array.vote_last_order);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View oView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_vote_item, viewGroup, false);
		// This award-type tag is replaced by the row position when the row is bound, since
		// layoutContainer is this same root view.
		oView.setTag(miAwardType);
		return new ViewHolder(oView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		try {
			if(mList != null && mList.size() > i) {
				VoteColumn oVoteColumn = mList.get(i);
				String sImgUrl	= oVoteColumn.getImgUrl();
				ImageUtil.setCandidateImage(mContext, sImgUrl, oVoteColumn.getCandidateID(), viewHolder.imgThumb);
				
				// Defaults used when the current season is not among the season keys: with both
				// bounds at 3, positions 0 to 2 get the top style and the middle test i >= 3 && i
				// < 3 never holds, so every later row is normal.
				int iMiddleOrder = 3;
				int iLastOrder = 3;
				
				for(int j  = 0 ; j < marrSeasonType.length ; j++){
					if(marrSeasonType[j].equals(msSeasonType)){
						iMiddleOrder = Integer.parseInt(marrMiddleOrder[j]);
						iLastOrder = Integer.parseInt(marrLastOrder[j]);
						break;
					}
				}
					
				// Example with bounds 3 and 10: positions 0 to 2 are top, 3 to 9 middle, and 10
				// onward normal. A middle bound of -1 fails the top test for every position and
				// skips the middle test, so all rows use the normal style.
				if(i >= 0 && i < iMiddleOrder) {
					viewHolder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg_top);
					viewHolder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text_top));
					ColorUtil.setBackgroundColorByResource(mContext, viewHolder.txtRank, R.color.color_vote_order_bg_top);
					viewHolder.imgVote.setBackgroundResource(R.drawable.btn_vote_on);
					viewHolder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_top));
				} else if(iMiddleOrder != -1 && i >= iMiddleOrder && i < iLastOrder) {
					viewHolder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg_middle);
					viewHolder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text_middle));
					ColorUtil.setBackgroundColorByResource(mContext, viewHolder.txtRank, R.color.color_vote_order_bg_middle);
					viewHolder.imgVote.setBackgroundResource(R.drawable.btn_vote_mid);
					viewHolder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_middle));
				} else {
					viewHolder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg);
					viewHolder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text));
					ColorUtil.setBackgroundColorByResource(mContext, viewHolder.txtRank, R.color.color_vote_order_bg);
					viewHolder.imgVote.setBackgroundResource(R.drawable.btn_vote);
					viewHolder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_normal));
					
				}

				// A VotePercent that is not numeric gives progress 0, so the row is still rebound.
				// Example: "45.7" gives progress 45 and text "45.7%"; the cast truncates toward zero.
				double dRatio = oVoteColumn.getVotePercent().matches("\\d+(\\.\\d+)?") ? Double.parseDouble(oVoteColumn.getVotePercent()) : 0;
				int iRatio = (int)dRatio;


				viewHolder.txtRank.setText(String.valueOf(oVoteColumn.getRank()));
				viewHolder.txtName.setText(oVoteColumn.getName());
				viewHolder.txtTitle.setText(oVoteColumn.getTitle());
				viewHolder.pbPercent.setProgress(iRatio);
				viewHolder.txtPercent.setText(oVoteColumn.getVotePercent() + "%");

				// The position tag is rewritten on every bind because recycled holders move
				// between positions.
				viewHolder.layoutContainer.setTag(i);
				viewHolder.layoutContainer.setOnClickListener(mClickListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getItemCount() {
		// Zero when no list was given.
		int iCount = 0;
		if(mList != null) {
			iCount = mList.size();
		}
		return iCount;
	}	

	/**
	 * The season is only read in onBindViewHolder, so it takes effect for rows bound after the
	 * next notify or scroll.
	 */
	public void setSeasonType(String seasonType) {
		msSeasonType = seasonType;
	}
}
