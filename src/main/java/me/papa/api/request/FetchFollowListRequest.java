package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through a list of users (followings, followers, blacklist, finders, favors of a post,
 * search results), under "users". The screens give the whole path with its query (buildUrl,
 * buildRequestUrl, buildListUrl, getRequestUrl, getFollowListPath, or getPath / getRequestPath
 * with a '?'), else a base path (getRequestPath, getBasePath, getEndpoint, getBaseUrl,
 * getListType, getRequestKey; "relation/following" by default) that gets "?count=" and the cursor.
 */
public class FetchFollowListRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	public FetchFollowListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<T> callbacks) {
		this(fragment, 0, callbacks);
	}

	public FetchFollowListRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	protected String buildRequestUrl() {
		return null;
	}

	protected String buildListUrl() {
		return null;
	}

	protected String getRequestUrl() {
		return null;
	}

	protected String getFollowListPath() {
		return null;
	}

	protected String getRequestPath() {
		return null;
	}

	protected String getBasePath() {
		return null;
	}

	protected String getBaseUrl() {
		return null;
	}

	protected String getListType() {
		return null;
	}

	protected String getRequestKey() {
		return null;
	}

	/**
	 * Whether the screen lists a path it was given (a link) instead of its own.
	 */
	protected boolean hasCustomUri() {
		return false;
	}

	protected boolean hasUri() {
		return hasCustomUri();
	}

	protected boolean isCustomUrl() {
		return hasCustomUri();
	}

	public File getFile() {
		return null;
	}

	@Override
	public File getCacheFile() {
		return getFile();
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

	public void refresh() {
		setClearOnAdd(true);
		perform();
	}

	public void loadMore() {
		setClearOnAdd(false);
		perform();
	}

	public void start() {
		perform();
	}

	private String getListUrl() {
		String[] urls = {buildUrl(), buildRequestUrl(), buildListUrl(), getRequestUrl(), getFollowListPath(), getPath(), getRequestPath()};
		for (String url : urls) {
			if (url != null && url.indexOf('?') != -1) {
				return url;
			}
		}
		String[] bases = {getRequestPath(), getBasePath(), getEndpoint(), getBaseUrl(), getListType(), getRequestKey()};
		String base = "relation/following";
		for (String path : bases) {
			if (path != null) {
				base = path;
				break;
			}
		}
		return base + getCountString() + getNextCursorIdString();
	}

	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			request = ApiHttpClient.getInstance(getContext()).getRequest(ApiUrlHelper.expandPath(getListUrl()), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		BaseListResponse<FollowInfo> users = new BaseListResponse<FollowInfo>() {
			@Override
			public FollowInfo getModelInfo(JsonParser parser) {
				try {
					return FollowInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		users.parse(jp, "users");
		response.setSuccessObject(users);
	}
}
