package com.alvenor.awards.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ColorUtil {

	/**
	 * 색상 리소스로 배경색 지정. 모양이 있는 배경(shape)은 모양을 살리고 색만 바꾸고,
	 * 그 외에는 배경을 단색으로 바꾼다.
	 */
	public static void setBackgroundColorByResource(Context context, View view, int colorResId) {
		if (context == null || view == null) {
			return;
		}

		int color = ContextCompat.getColor(context, colorResId);
		Drawable background = view.getBackground();

		if (background instanceof GradientDrawable) {
			// mutate: 같은 리소스를 쓰는 다른 뷰의 배경은 그대로 둔다.
			((GradientDrawable) background.mutate()).setColor(color);
		} else if (background instanceof ShapeDrawable) {
			((ShapeDrawable) background.mutate()).getPaint().setColor(color);
			view.invalidate();
		} else {
			view.setBackgroundColor(color);
		}
	}
}
