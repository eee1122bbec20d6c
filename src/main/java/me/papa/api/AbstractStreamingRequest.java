package me.papa.api;

import android.content.Context;
import android.support.v4.app.LoaderManager;

/**
 * The streaming request base under the name the older requests import; it is
 * me.papa.api.request.AbstractStreamingRequest.
 */
public abstract class AbstractStreamingRequest<T> extends me.papa.api.request.AbstractStreamingRequest<T> {

    public AbstractStreamingRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<T> callbacks) {
        super(context, loaderManager, loaderId, callbacks);
    }
}
