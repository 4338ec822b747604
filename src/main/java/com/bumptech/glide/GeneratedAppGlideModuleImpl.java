package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.alvenor.awards.utils.BaseAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module as Glide 4.8 expects it: Glide loads this class by name
 * ({@code com.bumptech.glide.GeneratedAppGlideModuleImpl}, no-argument constructor) at its first use.
 * Written by hand in the shape of the annotation processor's output (the processor is not run).
 * It passes everything on to {@link BaseAppGlideModule} and makes Glide build the app's
 * {@link com.alvenor.awards.utils.GlideRequests} as request managers.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final BaseAppGlideModule appGlideModule;

  GeneratedAppGlideModuleImpl() {
    appGlideModule = new BaseAppGlideModule();
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.alvenor.awards.utils.BaseAppGlideModule");
    }
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
