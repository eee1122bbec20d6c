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
import me.papa.model.FeedInfo;
import me.papa.model.response.FeedResponse;

/**
 * Pages through a feed (the timeline by default), under "feeds". The screens name the feed in
 * several ways: a whole path with its query (buildUrl, getRequestPath, buildRequestUrl), or a
 * base path (getPath, getApiPath, getBasePath, getAction, getFeedType, getCacheKey,
 * getStreamName) that gets "?count=", the cursor and the location. Each parsed feed goes through
 * filterFeedItem and filterFeed, which may drop it.
 */
public class FeedRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	private boolean asc;

	public FeedRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	public void setAsc(boolean asc) {
		this.asc = asc;
	}

	protected String getRequestPath() {
		return null;
	}

	protected String buildRequestUrl() {
		return null;
	}

	protected String getBasePath() {
		return null;
	}

	protected String getAction() {
		return null;
	}

	protected String getFeedType() {
		return null;
	}

	protected String getCacheKey() {
		return null;
	}

	protected String getStreamName() {
		return null;
	}

	/**
	 * "?count=" and the fragment's page size, 20 when it has none.
	 */
	protected String getFeedCountString() {
		int count = fragment.getItemCountPerPage();
		return String.format("?%s=%s", "count", count > 0 ? count : 20);
	}

	/**
	 * "&cursor=" and the fragment's cursor; empty on a clearing load or without a cursor.
	 */
	protected String getNextCursorIdString() {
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

	protected String getLocationString() {
		return "";
	}

	protected FeedInfo filterFeedItem(FeedInfo feed) {
		return feed;
	}

	protected FeedInfo filterFeed(FeedInfo feed) {
		return feed;
	}

	private String getFeedUrl() {
		String url = buildUrl();
		url = url != null ? url : getRequestPath();
		url = url != null ? url : buildRequestUrl();
		if (url != null) {
			return url;
		}
		String[] bases = {getPath(), getApiPath(), getBasePath(), getAction(), getFeedType(), getCacheKey(), getStreamName()};
		String base = "timeline";
		for (String path : bases) {
			if (path != null) {
				base = path;
				break;
			}
		}
		return base.indexOf('?') != -1 ? base : base + getFeedCountString() + getNextCursorIdString() + getLocationString();
	}

	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			ApiHttpClient client = ApiHttpClient.getInstance(getContext());
			request = client.getRequest(ApiUrlHelper.expandPath(getFeedUrl()), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		FeedResponse feeds = new FeedResponse() {
			@Override
			public FeedInfo getModelInfo(JsonParser parser) {
				try {
					FeedInfo feed = FeedInfo.fromJsonParser(parser);
					return feed != null ? filterFeed(filterFeedItem(feed)) : null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		feeds.parse(jp, "feeds");
		response.setSuccessObject(feeds);
	}
}
