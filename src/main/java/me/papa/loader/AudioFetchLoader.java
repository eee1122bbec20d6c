/*
 * A base AsyncTaskLoader for a file path string, where loadInBackground returns null for
 * subclasses to replace. On start, a held filePath is redelivered, and a load is forced only when
 * no path is held and deliverOnly is false. Reset cancels the work and forgets the path.
 */
package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.io.File;

public class AudioFetchLoader extends AsyncTaskLoader<String> {
  protected String filePath;
  protected boolean deliverOnly;

  @Override
  public String loadInBackground() {
    return null;
  }

  /**
   * A cancelled result names a file that nothing will receive, so that file is deleted if it
   * exists.
   */
  @Override
  public void onCanceled(String data) {
    super.onCanceled(data);
    if (!TextUtils.isEmpty(data)) {
      File file = new File(data);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    filePath = null;
  }

  @Override
  protected void onStartLoading() {
    if (filePath == null && !deliverOnly) {
      forceLoad();
    }
    if (filePath != null) {
      super.deliverResult(filePath);
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  public void setDeliverOnly(boolean deliverOnly) {
    this.deliverOnly = deliverOnly;
  }

  protected AudioFetchLoader(Context context) {
    super(context);
  }
}
