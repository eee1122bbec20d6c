/*
 * Asks "photo/template/recommend" for templates, keeping the parent's count and cursor parameters
 * and its parsing of "templates" unchanged; only the path differs.
 */
package me.papa.copublish.request;

import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.CoPublishTemplateResponse;

/**
 * The recommended photo templates ("photo/template/recommend"), read like the full list.
 */
public class FetchRecommendTemplateRequest extends FetchPhotoTemplateRequest {

	public FetchRecommendTemplateRequest(BaseListFragment fragment, LoaderManager loaderManager, int loaderId,
			AbstractStreamingApiCallbacks<CoPublishTemplateResponse> callbacks) {
		super(fragment, loaderManager, loaderId, callbacks);
	}

	@Override
	protected String getPath() {
		return "photo/template/recommend";
	}
}
