package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.model.Meta;

/**
 * The draft delete under the name the co-publish screens use; it is CoPublisherDeleteDraftRequest.
 */
public class CoPublishDeleteDraftRequest extends CoPublisherDeleteDraftRequest {

	public CoPublishDeleteDraftRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callbacks) {
		super(context, loaderManager, callbacks);
	}
}
