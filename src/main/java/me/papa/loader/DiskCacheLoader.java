package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Reads a cached list (or other object) from disk; subclasses say how in loadInBackground. Like
 * the other cache loaders here, starting only delivers what it already holds until
 * setDeliverOnly(false) lets it read.
 */
public abstract class DiskCacheLoader extends AsyncTaskLoader {

    protected Object cachedData;

    protected boolean deliverOnly = true;

    public DiskCacheLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        cachedData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cachedData == null && !deliverOnly) {
            forceLoad();
        }
        if (cachedData != null) {
            super.deliverResult(cachedData);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        cachedData = null;
    }

    public void setDeliverOnly(boolean deliverOnly) {
        this.deliverOnly = deliverOnly;
    }
}
