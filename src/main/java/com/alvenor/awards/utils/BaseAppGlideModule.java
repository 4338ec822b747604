/*
 * Empty Glide AppGlideModule subclass that keeps Glide's default configuration.
 */
package com.alvenor.awards.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class BaseAppGlideModule extends AppGlideModule {

}
