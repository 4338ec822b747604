/*
 * RecyclerView adapter that shows HistoryColumn rows in three text views. The first two columns
 * are shown as they are; the third is formatted into a count string whose resource depends on the
 * history type given at construction.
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
 * 히스토리 리스트를 출력하기 위한 Adapter<br>
 * <p>Define HistoryListAdapter class</p>
 * 
 *
 */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
	private Context mContext = null;
	private ArrayList<HistoryColumn> mList = null;
	/**
	 * 1 selects the used_count format; any other value uses charge_count.
	 */
	private int miHistoryType = 0;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView txtColum01;
		public TextView txtColum02;
		public TextView txtColum03;
		
		public ViewHolder(View v) {
			super(v);
			txtColum01 = v.findViewById(R.id.txtColum01);
			txtColum02 = v.findViewById(R.id.txtColum02);
			txtColum03 = v.findViewById(R.id.txtColum03);
		}
	}
	
	public HistoryListAdapter(Context context, ArrayList<HistoryColumn> list, int iHistoryType) {
		mContext = context;
		mList = list;
		
		miHistoryType = iHistoryType;
	}

	@Override
	public HistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_history_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			// A null list or a position past its end leaves the row as inflated or as last bound.
			if (mList != null && mList.size() > position) {
				HistoryColumn item = mList.get(position);
				
				// The charge_count text is built first and replaced only for type 1: column3 "3"
				// with type 0 shows charge_count with "3" inserted, with type 1 used_count with
				// "3".
				String sChargeCount = mContext.getString(R.string.charge_count, item.getColumn3());
				// 사용 내역 타입
				if ( miHistoryType == 1 ) {
					sChargeCount = mContext.getString(R.string.used_count, item.getColumn3());
				}
				
				holder.txtColum01.setText(item.getColumn1());
				holder.txtColum02.setText(item.getColumn2());
				holder.txtColum03.setText(sChargeCount);
			}
		} catch (Exception e) {
			// Exceptions during binding are only printed; the row keeps whatever text it had.
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return mList != null ? mList.size() : 0;
	}
}
