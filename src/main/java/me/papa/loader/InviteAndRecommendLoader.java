package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the invite and recommend list that loadItems builds, once per start; the list is kept and
 * delivered again on later starts.
 */
public abstract class InviteAndRecommendLoader extends AsyncTaskLoader {

    private List items;

    public InviteAndRecommendLoader(Context context) {
        super(context);
    }

    public abstract List loadItems();

    @Override
    public Object loadInBackground() {
        return loadItems();
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        items = (List) data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (items != null) {
            super.deliverResult(items);
        } else {
            forceLoad();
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
        items = null;
    }
}
