/*
 * Plain, non-streaming request with no params. Once the response is complete, processInBackground
 * binds its "response" root value to a TimelineNeedInfo.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.TimelineNeedInfo;
import me.papa.utils.LoaderUtil;

/**
 * Asks whether the user's timeline needs to be filled with recommendations ("timeline/needed").
 */
public class FetchTimelineNeededRequest extends AbstractRequest<TimelineNeedInfo> {

	public FetchTimelineNeededRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<TimelineNeedInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "timeline/needed";
	}

	@Override
	public TimelineNeedInfo processInBackground(ApiResponse<TimelineNeedInfo> response) {
		// If the body has no "response" root, the result depends on readRootValue; this method
		// adds no fallback.
		return response.readRootValue("response", TimelineNeedInfo.class);
	}
}
