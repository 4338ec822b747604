/*
 * Loads images into ImageViews with Glide, and skips the load when the context is missing, its
 * Activity is finishing, or no target view is given.
 */
package com.alvenor.awards.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.alvenor.awards.R;

public class ImageUtil {
	/**
	 * 후보이미지 셋팅
	 */
	public static void setCandidateImage(Context ctx, String url, int index, ImageView target ) {
		// ctx must be an Activity, because it is cast before isFinishing is checked.
		if(ctx == null || ((Activity) ctx).isFinishing()){
			return;
		}
		if(target == null){
			return;
		}

		// A URL that is unusable (null, empty, "Empty", or "null" in any letter case) falls back
		// to a bundled drawable named thum_ plus the index; for example, index 3 looks up thum_3.
		if(url == null || "".equals(url) || "Empty".equals(url) || "null".equals(url.toLowerCase())) {
			int thumbnailResId = ctx.getResources().getIdentifier( "@drawable/thum_"+index, "drawable", ctx.getPackageName() );
			GlideApp.with(ctx)
					.load(thumbnailResId)
					.fitCenter()
					.placeholder(R.drawable.img_default_thumbnail)
					.dontAnimate()
					.into(target);
		} else {
			GlideApp.with(ctx)
					.load(url)
					.fitCenter()
					.placeholder(R.drawable.img_default_thumbnail)
					.dontAnimate()
					.into(target);
		}
	}

	/**
	 * 이미지 셋팅
	 */
	public static void setImage(Context ctx, String url, ImageView target){
		// Delegates with a placeholder resource id of 0.
		setImage(ctx,url,0,target);
	}

	/**
	 * 이미지 셋팅
	 */
	public static void setImage(Context ctx, String url, int holderResId, ImageView target){
		if(ctx == null || ((Activity) ctx).isFinishing()){
			return;
		}

		if(target == null){
			return;
		}

		GlideApp.with(ctx)
				.load(url)
				.placeholder(holderResId)
				.dontAnimate()
				.into(target);
	}
}
