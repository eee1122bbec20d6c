/*
 * An AsyncTaskLoader for a DailyBannerListResponse, whose loadInBackground defers to
 * loadCachedResponse, which returns null here for subclasses to override. A held cachedResponse is
 * redelivered on every start, and reset cancels work and drops it.
 */
package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import me.papa.model.response.DailyBannerListResponse;

public class DailyBannerCacheLoader extends
    AsyncTaskLoader<DailyBannerListResponse> {

  protected DailyBannerListResponse cachedResponse;
  /**
   * Starts true, so starting never forces a load until setDeliverOnly(false) is called.
   */
  protected boolean deliverOnly = true;

  public DailyBannerCacheLoader(Context context) {
    super(context);
  }

  public DailyBannerListResponse loadCachedResponse() {
    return null;
  }

  @Override
  public DailyBannerListResponse loadInBackground() {
    return loadCachedResponse();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();

    if (cachedResponse != null) {
      cachedResponse = null;
    }
  }

  @Override
  protected void onStartLoading() {
    if (cachedResponse == null && !deliverOnly) {
      forceLoad();
    }

    if (cachedResponse != null) {
      super.deliverResult(cachedResponse);
    }
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  public void setDeliverOnly(boolean deliverOnly) {
    this.deliverOnly = deliverOnly;
  }

}
