/*
 * RecyclerView adapter that shows a list of CountryNumberColumn rows, each with its sCode as the
 * number and its sCountry as the name. The caller supplies the list and one click listener. Every
 * bound row gets that listener and carries its item as the view tag, so the listener can tell
 * which country was tapped by reading the tag of the clicked view.
 */
package com.alvenor.awards.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvenor.awards.R;

import java.util.ArrayList;

/**
 * 국가 번호 리스트를 출력하기 위한 Adapter<br>
 * <p>Define CountryNumberListAdapter class</p>
 * 
 *
 */
public class CountryNumberListAdapter extends RecyclerView.Adapter<CountryNumberListAdapter.ViewHolder> {
	private Context mContext = null;
	/**
	 * Kept by reference as passed in; the adapter only reads it.
	 */
	private ArrayList<CountryNumberColumn> mList = null;
	private View.OnClickListener mListener = null;

	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView txtCountryNumber;
		public TextView txtCountryName;
		/**
		 * The whole inflated row, which receives the tag and the click listener, so a tap anywhere
		 * on the row counts.
		 */
		public View viewContainer;
		
		public ViewHolder(View v) {
			super(v);
			viewContainer = v;
			txtCountryNumber = v.findViewById(R.id.txtCountryNumber);
			txtCountryName = v.findViewById(R.id.txtCountryName);
		}
	}
	
	public CountryNumberListAdapter(Context context, ArrayList<CountryNumberColumn> list, View.OnClickListener listener) {
		mContext = context;
		mList = list;
		mListener = listener;
	}

	@Override
	public CountryNumberListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_country_number_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			// A null list or a position past its end leaves the row as inflated or as it was last
			// bound.
			if (mList != null && mList.size() > position) {
				CountryNumberColumn item = mList.get(position);
				holder.txtCountryNumber.setText(item.sCode);
				holder.txtCountryName.setText(item.sCountry);
				
				// Set on every bind, so a recycled holder always carries the item of the row it
				// now shows.
				holder.viewContainer.setTag(item);
				holder.viewContainer.setOnClickListener(mListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows, matching the guard in onBindViewHolder.
		return mList != null ? mList.size() : 0;
	}
}
