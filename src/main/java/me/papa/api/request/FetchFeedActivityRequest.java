package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedActivityInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the likes of the people the user follows ("timeline/activity") or, for favors, a
 * user's favored posts ("timeline/profile/fav"), under "feeds". A screen may give the whole
 * path with its query (buildQueryString, or getPath with a '?'), else the base path
 * (getRequestPath) gets "?count=" and the cursor.
 */
public class FetchFeedActivityRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	private final boolean favor;

	public FetchFeedActivityRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks, boolean favor) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
		this.favor = favor;
	}

	protected String getRequestPath() {
		return favor ? "timeline/profile/fav" : "timeline/activity";
	}

	protected String buildQueryString() {
		return null;
	}

	/**
	 * "?count=" and the fragment's page size, 20 when it has none.
	 */
	public String getCountString() {
		int count = fragment.getItemCountPerPage();
		return String.format("?%s=%s", "count", count > 0 ? count : 20);
	}

	/**
	 * "&cursor=" and the fragment's cursor; empty on a clearing load or without a cursor.
	 */
	public String getNextCursorIdString() {
		String cursor = fragment.getNextCursorId();
		if (getClearOnAdd() || TextUtils.isEmpty(cursor)) {
			return "";
		}
		try {
			return String.format("&%s=%s", "cursor", URLEncoder.encode(cursor, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			String path = buildQueryString();
			if (path == null) {
				path = getPath();
			}
			if (path == null || path.indexOf('?') == -1) {
				path = getRequestPath() + getCountString() + getNextCursorIdString();
			}
			request = ApiHttpClient.getInstance(getContext()).getRequest(ApiUrlHelper.expandPath(path), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		BaseListResponse<FeedActivityInfo> activities = new BaseListResponse<FeedActivityInfo>() {
			@Override
			public FeedActivityInfo getModelInfo(JsonParser parser) {
				try {
					return FeedActivityInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		activities.parse(jp, "feeds");
		response.setSuccessObject(activities);
	}
}
