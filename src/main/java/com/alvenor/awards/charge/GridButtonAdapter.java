/*
 * Adapter that draws each GridButtonColumn as an image stretched to fill its grid cell, reusing a
 * recycled ImageView when one is passed in. It keeps the caller's list reference, so whatever the
 * caller puts in that list is drawn the next time the grid asks for views.
 */
package com.alvenor.awards.charge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class GridButtonAdapter extends BaseAdapter {
	
	Context context;
	List<GridButtonColumn> list;
	int layout;
	
	public GridButtonAdapter ( Context context, List<GridButtonColumn> list ) {
		this.context = context;
	    this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GridButtonColumn getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView btn = null;
		try
		{
			if ( list == null || list.size() == 0 )
			{
				return null;
			}
			else
			{
				// New views get FIT_XY and adjusted bounds once; recycled views already carry
				// these settings and only receive a new image.
				if ( convertView == null)
				{	
					btn = new ImageView(context);				
					btn.setScaleType(ImageView.ScaleType.FIT_XY);
					btn.setAdjustViewBounds(true);
				} 
				else 
				{
					btn = (ImageView) convertView;
				}
				
				btn.setImageResource(list.get(position).resImage);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return btn;
	}
	
	public static class GridButtonColumn
	{
		/**
		 * iType is the purchase type code read back on click; resImage is the drawable shown for
		 * it.
		 */
		public int iType = 0;
		public int resImage = 0;
		
		GridButtonColumn(int iType, int resImage)
		{
			this.iType = iType;
			this.resImage = resImage;
		}
	}	
}
