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
import me.papa.model.InviteInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the users matching what is typed after '@' ("search/at"), under "users". The
 * screens give the whole path with its query (buildUrl, getUrl, buildRequestPath, or getPath with a
 * '?'), else a base path (getBasePath, getSearchPath, getPath) gets "?count=" and the cursor.
 */
public class FetchSearchAtRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	public FetchSearchAtRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<T> callbacks) {
		this(fragment, 0, callbacks);
	}

	public FetchSearchAtRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	protected String getBasePath() {
		return null;
	}

	protected String getSearchPath() {
		return null;
	}

	protected String getUrl() {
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

	public void loadFirstPage() {
		setClearOnAdd(true);
		perform();
	}

	public void loadNextPage() {
		setClearOnAdd(false);
		perform();
	}

	private String getSearchUrl() {
		String[] urls = {buildUrl(), getUrl(), buildRequestPath(), getPath()};
		for (String url : urls) {
			if (url != null && url.indexOf('?') != -1) {
				return url;
			}
		}
		String[] bases = {getBasePath(), getSearchPath(), getPath()};
		String base = "search/at";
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
			request = ApiHttpClient.getInstance(getContext()).getRequest(ApiUrlHelper.expandPath(getSearchUrl()), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		BaseListResponse<InviteInfo> users = new BaseListResponse<InviteInfo>() {
			@Override
			public InviteInfo getModelInfo(JsonParser parser) {
				try {
					return InviteInfo.fromJson(parser);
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
