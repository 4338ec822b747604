package com.alvenor.awards.utils.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's ImageLoader, sized in bytes to hold about three screens of ARGB_8888
 * pixels.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    private static final int SCREENS = 3;
    private static final int BYTES_PER_PIXEL = 4;

    public LruBitmapCache(Context ctx) {
        super(getCacheSize(ctx));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Bytes of SCREENS full screens, at least one byte.
     */
    private static int getCacheSize(Context ctx) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * BYTES_PER_PIXEL;
        return Math.max(1, screenBytes * SCREENS);
    }
}
