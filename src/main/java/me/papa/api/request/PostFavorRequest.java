package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.Meta;

/**
 * A FavorRequest whose caller names the path: "favor" to like a post, "favor/delete" to take the
 * like back.
 */
public abstract class PostFavorRequest extends FavorRequest {

	public PostFavorRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, callbacks);
	}

	protected abstract String getRequestPath();

	@Override
	protected String getPath() {
		return getRequestPath();
	}
}
