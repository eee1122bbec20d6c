/*
 * A raw AsyncTaskLoader over a List that caches the last result and redelivers it on start. It
 * loads again when the content changed or nothing is cached. needForceLoad records whether the
 * latest start forced a load. loadInBackground returns null here for subclasses to replace.
 */
package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class InviteInternalLoader extends AsyncTaskLoader {

  private List data;
  private boolean needForceLoad;

  public boolean isNeedforceLoad() {
    return needForceLoad;
  }

  public void setNeedforceLoad(boolean needForceLoad) {
    this.needForceLoad = needForceLoad;
  }

  /**
   * Stores the list even after reset, but forwards it only while the loader is started.
   */
  private void deliverList(List list) {
    if (isReset()) {
      if (data != null) {
        List oldData = data;
      }
    }
    data = list;

    if (isStarted()) {
      super.deliverResult(list);
    }
  }

  @Override
  public void deliverResult(Object data) {
    this.deliverList((List) data);
  }

  @Override
  public List loadInBackground() {
    return null;
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    if (data != null) {
      data = null;
    }
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    if (data != null) {
      deliverList(data);

    }

    // Unless a subclass overrides loadInBackground, data stays null and each start forces another
    // load. With a cached list and no content change, a start only redelivers and leaves
    // needForceLoad false.
    if (takeContentChanged() || data == null) {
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

  protected InviteInternalLoader(Context context) {
    super(context);
  }

}
