package com.alvenor.awards.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The main entry point for most interactions with Glide.
 *
 * <p>The {@link RequestManager} is similar to {@link com.bumptech.glide.Glide} and allows you
 * to start loads, but uses the lifecycle of the {@link android.app.Activity} or
 * {@link android.app.Fragment} a View is attached to know when to start and stop loads automatically,
 * and to restart failed loads when the user pauses and resumes the resource the RequestManager is
 * associated with.</p>
 *
 * <p>The RequestManager allows you to restart all failed loads together when the user performs
 * some action in your app (i.e. when the network changes or the App  is paused/resumed). See
 * {@link #pauseRequests()}, {@link #resumeRequests()} and {@link #resumeRequestsRecursive()}.
 *
 * <p>Typical use of a RequestManager should usually be through one of the {@code with(Activity)},
 * {@code with(android.app.Fragment)}, {@code with(Context)} or {@code with(View)}  static methods.
 * Included in these methods are a number of convenience methods to retrieve information
 * about the current Activity or Fragment the load will be associated with.
 *
 * <p>RequestManager only retains strong references to Activities, Fragments and the Application to
 * avoid possible Strict Mode warnings</p>
 *
 * <p>RequestManagers are retrieved using the {@code with} methods in
 * {@link com.bumptech.glide.Glide}. You should only call these methods from your primary
 * thread.
 *
 * @see #pauseRequests()
 * @see #resumeRequests()
 * @see #resumeRequestsRecursive()
 */
public class GlideRequests extends RequestManager {
  /**
   * Arguments go straight to RequestManager; this class only narrows the return types so chained
   * calls stay GlideRequest.
   */
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Every typed request starts here, so returning GlideRequest keeps the casts in the overrides
   * below valid.
   */
  @CheckResult
  @NonNull
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @NonNull
  @Override
  public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Merges the given options into the current defaults, then casts back so chaining keeps the
    // GlideRequests type.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @Override
  public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
    // Replaces the current defaults rather than merging; the cast back serves chaining as above.
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // The cast holds because the base class builds this request through as(), which is overridden
    // above.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @SuppressWarnings("deprecation")
  @CheckResult
  @Override
  @Deprecated
  public GlideRequest<Drawable> load(@Nullable final URL url) {
    // Deprecated in the base class; overridden so the typed return still holds.
    return (GlideRequest<Drawable>) super.load(url);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<Drawable> load(@Nullable final Object model) {
    // Catch-all for models with no specific overload; the model's runtime type decides how Glide
    // loads it.
    return (GlideRequest<Drawable>) super.load(model);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<File> downloadOnly() {
    // The result is the cached file, not a decoded image.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<File> download(@Nullable final Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @CheckResult
  @NonNull
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  // Responsible for properly handling RequestOptions ensuring that subclasses always receive a
  // GlideOptions object.
  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    // A GlideOptions is passed on unchanged; any other RequestOptions is first applied onto a new
    // GlideOptions.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
