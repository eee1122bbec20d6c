/*
 * Fetches recommended app users from "recommend/internal" and gives the callbacks a
 * RecommendInternalResponse. The caller supplies the loader id and starts the inherited perform,
 * and no params are set here. processResponseField lets the response object parse the reply from
 * the streaming parser by itself, with no field name.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.response.RecommendInternalResponse;

/**
 * Fetches the app users found among the user's contacts and third-party friends
 * ("recommend/internal").
 */
public class FetchRecommendInternalRequest extends AbstractStreamingRequest<RecommendInternalResponse> {

	/**
	 * The loader id comes from the caller instead of LoaderUtil.
	 */
	public FetchRecommendInternalRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractStreamingApiCallbacks<RecommendInternalResponse> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	@Override
	protected String getPath() {
		return "recommend/internal";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<RecommendInternalResponse> response) throws IOException {
		RecommendInternalResponse recommends = new RecommendInternalResponse();
		recommends.parse(jp);
		response.setSuccessObject(recommends);
	}
}
