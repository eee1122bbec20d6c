/*
 * Streaming request with no params of its own. processResponseField hands the JSON parser to a new
 * AdTimelineResponse, which reads the ad data itself, and sets that object as the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.response.AdTimelineResponse;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the ads shown in the timeline ("ad/timeline").
 */
public class FetchTimeLineAdRequest extends AbstractStreamingRequest<AdTimelineResponse> {

	public FetchTimeLineAdRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<AdTimelineResponse> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "ad/timeline";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<AdTimelineResponse> response) throws IOException {
		// A new AdTimelineResponse is made on every call and fieldName is not checked. If this
		// runs for more than one field, each call replaces the previous success object.
		AdTimelineResponse ads = new AdTimelineResponse();
		ads.parse(jp);
		response.setSuccessObject(ads);
	}
}
