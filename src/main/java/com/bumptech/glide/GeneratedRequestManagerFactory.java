package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alvenor.awards.utils.GlideRequests;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Makes Glide's request managers the app's {@link GlideRequests}, so that
 * {@code GlideApp.with(...)} can return them. Handed to Glide by {@link GeneratedAppGlideModuleImpl}.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  @NonNull
  public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
