package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.CountInfo;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the unread counts ("countEx"): new followers, messages, and the feeds newer than the
 * latest timeline and activity feed ids the app has seen.
 */
public class CountRequest extends AbstractStreamingRequest<CountInfo> {

	public CountRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<CountInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "countEx";
	}

	public void perform(String latestFeedId) {
		perform(latestFeedId, null);
	}

	/**
	 * A null id is left out.
	 */
	public void perform(String latestFeedId, String latestActivityFeedId) {
		RequestParams params = getParams();
		params.put("feedId", latestFeedId);
		params.put("activityFeedId", latestActivityFeedId);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<CountInfo> response) throws IOException {
		jp.nextToken();
		response.setSuccessObject(CountInfo.fromJsonParser(getContext(), jp));
	}
}
