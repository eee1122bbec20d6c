/*
 * Keeps the last delivered List and redelivers it on start. It forces a load when the content
 * changed, nothing is cached, or InterestingConfigChanges reports a density, locale, UI mode or
 * screen layout change. loadInBackground delegates to loadItems, which returns null here for
 * subclasses to override.
 */
package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class RecommendInternalLoader extends AsyncTaskLoader {
  private List items;
  private boolean needForceLoad;

  /**
   * Belongs to this loader, so each check is against the previous start. The first check reports a
   * change whenever the display density is nonzero.
   */
  final InterestingConfigChanges configChanges = new InterestingConfigChanges();

  public boolean isNeedforceLoad() {
    return needForceLoad;
  }

  public void setNeedforceLoad(boolean needForceLoad) {
    this.needForceLoad = needForceLoad;
  }

  public RecommendInternalLoader(Context context) {
    super(context);
  }

  /**
   * Stores the list even after reset, but forwards it only while started.
   */
  private void deliverItems(List list) {
    if (isReset()) {
      if (items != null) {
        List oldData = items;
      }
    }
    items = list;

    if (isStarted()) {
      super.deliverResult(list);
    }
  }

  public List loadItems() {
    return null;
  }

  @Override
  public void deliverResult(Object data) {
    this.deliverItems((List) data);
  }

  @Override
  public Object loadInBackground() {
    return loadItems();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    if (items != null) {
      items = null;
    }
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    if (items != null) {
      deliverItems(items);

    }

    // Checked on every start, even when a reload is already due, so the stored configuration stays
    // current. Example: a rotation alone with cached items only redelivers, while a locale switch
    // forces a load.
    boolean configChange = configChanges.checkChanged(getContext()
        .getResources());

    if (takeContentChanged() || items == null || configChange) {
      this.needForceLoad = true;
      forceLoad();
    } else {
      this.needForceLoad = false;
    }
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

}
