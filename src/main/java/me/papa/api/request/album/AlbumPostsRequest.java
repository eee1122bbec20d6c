/*
 * Requests the posts of one album and parses them into a list response. The album id travels as a
 * request parameter set by perform, while page size and cursor are written into the URL path. The
 * request is built once and cached. Each parsed post given to the initModelInfo hook is also
 * written into the shared feed store.
 */
package me.papa.api.request.album;

import java.io.IOException;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.PostInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.store.FeedStore;

public class AlbumPostsRequest extends AbstractStreamingRequest<BaseListResponse<PostInfo>> {

	private BaseListFragment fragment;

	public AlbumPostsRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<BaseListResponse<PostInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_album_posts, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String url, RequestParams requestParams) {
		return client.getRequest(url, requestParams);
	}

	/**
	 * Subclasses can override this to point the same count-and-cursor query at another endpoint.
	 */
	protected String getBasePath() {
		return "album/get/posts";
	}

	@Override
	protected String getUrlPath() {
		// With a page size of 20 and no cursor this yields "album/get/posts?count=20".
		return String.format("%s%s%s", getBasePath(), getCountString(), getNextCursorIdString());
	}

	public String getCountString() {
		int count = 0;
		// A missing fragment or a non-positive page size both fall back to 20.
		if (fragment != null) {
			count = fragment.getItemCountPerPage();
		}

		if (count <= 0) {
			count = 20;
		}

		String pattern = "?%s=%s";
		return String.format(pattern, "count", count);
	}

	public String getNextCursorIdString() {
		String cursorString = null;
		boolean clearHead = getClearOnAdd();
		// A head refresh sends no cursor. A later page sends the fragment's next cursor
		// URL-encoded after "&", since the count part has already opened the query string.
		if (clearHead) {
			cursorString = "";
		} else {
			String cursor = null;
			if (fragment != null) {
				cursor = fragment.getNextCursorId();
			}

			try {
				if (TextUtils.isEmpty(cursor)) {
					cursorString = "";
				} else {
					String pattern = "&%s=%s";
					cursorString = String.format(pattern, "cursor", URLEncoder.encode(cursor, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return cursorString;
	}

	@Override
	public HttpUriRequest getRequest() {
		// Built on the first call only, from the path and parameters present at that time, and
		// returned as is afterwards.
		if (request == null) {
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getUrlPath(), getSchemeOption(), getHostOption(), "/api/v2/"), getParams());
		}

		return request;
	}

	public void perform(String id) {
		// Puts the album id into the parameters before performing, so a request built from them
		// carries it.
		getParams().put("album", id);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jsonParser, StreamingApiResponse<BaseListResponse<PostInfo>> apiResponse)
			throws IOException {
		BaseListResponse<PostInfo> response = apiResponse.getSuccessObject();
		if (response == null) {
			response = new BaseListResponse<PostInfo>() {

				@Override
				public PostInfo getModelInfo(JsonParser jsonParser) {
					try {
						return PostInfo.fromJsonParser(jsonParser);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				public void initModelInfo(PostInfo modelInfo) {
					// Each post passed to this hook is written into the shared feed store.
					FeedStore.getInstance().update(modelInfo, false);
				}
			};
		}

		response.parse(jsonParser, "posts");
		apiResponse.setSuccessObject(response);
	}
}
