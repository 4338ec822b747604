/*
 * Extends Glide's RequestBuilder so that every option call and builder call returns a
 * GlideRequest, which keeps a fluent chain typed to the app's own class. All option methods follow
 * one path: getMutableGlideOptions gets options this request may change, as GlideOptions, the
 * named option is set on them, the result is stored back in the inherited requestOptions field,
 * and this same builder is returned. The overrides of apply, transition, listener, load,
 * thumbnail, error and clone only call the base method and cast its result. Each call changes this
 * builder in place, so a builder reused for a second load keeps every option set so far unless it
 * is cloned first.
 */
package com.alvenor.awards.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * The app's {@link RequestBuilder}, in the shape Glide's annotation processor generates next to
 * {@link GlideRequests} (written by hand; the processor is not run). Every builder and option method
 * returns GlideRequest, so a chain such as
 * {@code GlideApp.with(ctx).load(url).fitCenter().placeholder(id).dontAnimate().into(view)} keeps
 * this type. Options are kept as {@link GlideOptions}.
 */
@SuppressWarnings({"unused", "deprecation"})
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  // Copy constructor: builds a request with another transcode class from the state of an existing
  // builder. getDownloadOnlyRequest uses it to turn this request into one that yields a File.
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  // Fresh request bound to a Glide instance, a request manager and a context, with no model yet.
  // It is package-private, so only code in this package can create one.
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * The options this request may change, as GlideOptions: the shared default options are copied
   * first (by {@link #getMutableOptions()}), and plain RequestOptions are applied onto a new
   * GlideOptions.
   */
  private GlideOptions getMutableGlideOptions() {
    // The instanceof test avoids wrapping options that are already GlideOptions. A plain
    // RequestOptions is copied into a new GlideOptions, and each option method stores what its
    // call returns in requestOptions.
    RequestOptions options = getMutableOptions();
    if (options instanceof GlideOptions) {
      return (GlideOptions) options;
    }
    return new GlideOptions().apply(options);
  }

  @Override
  @CheckResult
  @NonNull
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // Overridden so that the download-only builder is also a GlideRequest. The copy keeps this
    // request's settings and then takes the inherited download-only options on top.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float value) {
    // Lint checks the 0..1 range of the annotation; this method passes the value on unchanged. For
    // example, 0.5 asks for half the target width and height.
    this.requestOptions = getMutableGlideOptions().sizeMultiplier(value);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    this.requestOptions = getMutableGlideOptions().useUnlimitedSourceGeneratorsPool(flag);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    this.requestOptions = getMutableGlideOptions().useAnimationPool(flag);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    // With true, the load is served only from cache and fails instead of fetching the source.
    this.requestOptions = getMutableGlideOptions().onlyRetrieveFromCache(flag);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    this.requestOptions = getMutableGlideOptions().diskCacheStrategy(strategy);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    this.requestOptions = getMutableGlideOptions().priority(priority);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    // Drawable variant; the resource-id overload below sets the same option from an id.
    this.requestOptions = getMutableGlideOptions().placeholder(drawable);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    this.requestOptions = getMutableGlideOptions().placeholder(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    // The fallback is shown when the model is null, unlike error, which covers failed loads.
    this.requestOptions = getMutableGlideOptions().fallback(drawable);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fallback(@DrawableRes int resourceId) {
    this.requestOptions = getMutableGlideOptions().fallback(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    this.requestOptions = getMutableGlideOptions().error(drawable);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    this.requestOptions = getMutableGlideOptions().error(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> theme(@Nullable Resources.Theme theme) {
    this.requestOptions = getMutableGlideOptions().theme(theme);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    this.requestOptions = getMutableGlideOptions().skipMemoryCache(skip);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Fixes the target size in pixels instead of taking the view's size. override(size) below uses
    // one value for both sides, so override(200) means 200 x 200.
    this.requestOptions = getMutableGlideOptions().override(width, height);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int size) {
    this.requestOptions = getMutableGlideOptions().override(size);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> signature(@NonNull Key key) {
    // A different key makes a cached result for the same model count as a separate entry, so
    // content that changed behind an unchanged URL is loaded again.
    this.requestOptions = getMutableGlideOptions().signature(key);
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> set(@NonNull Option<T> option, @NonNull T value) {
    // Generic option setter: T ties the value's type to the option's type at compile time.
    this.requestOptions = getMutableGlideOptions().set(option, value);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> resourceClass) {
    this.requestOptions = getMutableGlideOptions().decode(resourceClass);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
    this.requestOptions = getMutableGlideOptions().encodeFormat(format);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> encodeQuality(@IntRange(from = 0, to = 100) int quality) {
    // Lint enforces 0..100 only; the value goes into the options unchanged.
    this.requestOptions = getMutableGlideOptions().encodeQuality(quality);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> frame(@IntRange(from = 0) long frameTimeMicros) {
    // Time in microseconds of the video frame to decode; negative values fall outside the
    // annotated range.
    this.requestOptions = getMutableGlideOptions().frame(frameTimeMicros);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
    this.requestOptions = getMutableGlideOptions().format(format);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    this.requestOptions = getMutableGlideOptions().disallowHardwareConfig();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
    this.requestOptions = getMutableGlideOptions().downsample(strategy);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> timeout(@IntRange(from = 0) int timeoutMs) {
    // Timeout in milliseconds, passed on as given; the annotation only marks negative values.
    this.requestOptions = getMutableGlideOptions().timeout(timeoutMs);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    this.requestOptions = getMutableGlideOptions().optionalCenterCrop();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    this.requestOptions = getMutableGlideOptions().centerCrop();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    this.requestOptions = getMutableGlideOptions().optionalFitCenter();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    this.requestOptions = getMutableGlideOptions().fitCenter();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    this.requestOptions = getMutableGlideOptions().optionalCenterInside();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    this.requestOptions = getMutableGlideOptions().centerInside();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    this.requestOptions = getMutableGlideOptions().optionalCircleCrop();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    this.requestOptions = getMutableGlideOptions().circleCrop();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    // Single Bitmap transformation; transforms(...) below takes several and applies them in the
    // given order.
    this.requestOptions = getMutableGlideOptions().transform(transformation);
    return this;
  }

  @SuppressWarnings({"unchecked", "varargs"})
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
    // unchecked and varargs are suppressed because a generic varargs parameter creates an array of
    // a generic type.
    this.requestOptions = getMutableGlideOptions().transforms(transformations);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    this.requestOptions = getMutableGlideOptions().optionalTransform(transformation);
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
    // Class-keyed variant: the transformation applies to resources of resourceClass, for example a
    // transformation written for Bitmap.
    this.requestOptions = getMutableGlideOptions().optionalTransform(resourceClass, transformation);
    return this;
  }

  @NonNull
  @CheckResult
  public <T> GlideRequest<TranscodeType> transform(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
    this.requestOptions = getMutableGlideOptions().transform(resourceClass, transformation);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontTransform() {
    // Drops the transformations set earlier on this request.
    this.requestOptions = getMutableGlideOptions().dontTransform();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> dontAnimate() {
    // Turns off the transition animation when the resource is shown.
    this.requestOptions = getMutableGlideOptions().dontAnimate();
    return this;
  }


  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
    // The cast holds because the base builder returns itself from apply and from the other builder
    // methods overridden below.
    return (GlideRequest<TranscodeType>) super.apply(options);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> options) {
    // Transition options go to the builder directly, not through getMutableGlideOptions.
    return (GlideRequest<TranscodeType>) super.transition(options);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
    // listener replaces any listeners set before, while addListener below adds one to them.
    return (GlideRequest<TranscodeType>) super.listener(listener);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.addListener(listener);
  }

  @Override
  @NonNull
  public GlideRequest<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> errorBuilder) {
    // Unlike error(Drawable), this starts the whole given request when this one fails. It carries
    // no @CheckResult.
    return (GlideRequest<TranscodeType>) super.error(errorBuilder);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
  }

  @Override
  @NonNull
  @CheckResult
  @SafeVarargs
  @SuppressWarnings("varargs")
  public final GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... thumbnails) {
    // final is required because @SafeVarargs is only allowed on methods that cannot be overridden.
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
    // Loads the same model first at the given fraction of the target size. For example, 0.1 shows
    // a tenth-size image until the full one arrives.
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    // Each load overload only sets the model and leaves options as they are, so options may be
    // chained before or after load.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
    // The Integer may name a raw resource or a drawable resource, as both annotations allow.
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  @Deprecated
  @Override
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable URL url) {
    // Deprecated like the base overload it calls; unlike the other load overloads it has no
    // @NonNull.
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // The base clone keeps the runtime class, so the cast to GlideRequest holds. The copy can then
    // take other options without changing this request.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
