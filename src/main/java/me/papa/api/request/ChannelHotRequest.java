/*
 * Builds the GET request for the hot channel timeline and parses its discovery list. The URL is
 * the timeline path, then a count query that opens the query string, then an optional cursor query
 * for the next page. The request object is built once and cached, and each getRequest call then
 * adds or drops the timestamp header. Parsed items pass through processInfo, which returns them
 * unchanged here so subclasses can adjust each one.
 */
package me.papa.api.request;

import java.io.IOException;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.fragment.BaseListFragment;
import me.papa.model.DiscoveryInfo;
import me.papa.model.response.BaseListResponse;

public class ChannelHotRequest extends AbstractStreamingRequest<BaseListResponse<DiscoveryInfo>> {

	private BaseListFragment fragment;

	public ChannelHotRequest(BaseListFragment fragment, int requestId, AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), requestId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String url, RequestParams requestParams) {
		return client.getRequest(url);
	}

	protected String getCursorQuery() {
		String cursorString = null;
		// A head refresh sends no cursor; otherwise the fragment's next cursor is URL-encoded, so
		// a cursor of "a b" becomes "&cursor=a+b".
		boolean clearHead = getClearOnAdd();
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

	protected DiscoveryInfo processInfo(DiscoveryInfo discoveryInfo) {
		return discoveryInfo;
	}

	@Override
	protected String getUrlPath() {
		String baseUrl = "timeline/tag/hot_new";
		// Count must come first because it supplies the "?" that starts the query; a page size of
		// 20 and cursor abc give "timeline/tag/hot_new?count=20&cursor=abc".
		return String.format("%s%s%s", baseUrl, getCountQuery(), getCursorQuery());
	}

	@Override
	public HttpUriRequest getRequest() {
		// The URL is fixed when the request is first built; later calls reuse it and only update
		// the header below.
		if (request == null) {
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getUrlPath(), getSchemeOption(), getHostOption(), "/api/v2/"), getParams());
		}

		// The timestamp goes out only on a head refresh with a non-zero value. It is removed
		// otherwise, so a header set for an earlier refresh does not ride along on a page load.
		if (fragment.getRequestTimeStamp() != 0 && getClearOnAdd()) {
			request.setHeader("X-Timestamp", String.valueOf(fragment.getRequestTimeStamp()));
		} else {
			request.removeHeaders("X-Timestamp");
		}

		return request;
	}

	protected String getCountQuery() {
		int itemCount = fragment.getItemCountPerPage();
		// A non-positive page size from the fragment falls back to 20.
		if (itemCount <= 0) {
			itemCount = 20;
		}

		String pattern = "?%s=%s";
		return String.format(pattern, "count", itemCount);
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jsonParser, StreamingApiResponse<BaseListResponse<DiscoveryInfo>> apiResponse)
			throws IOException {
		BaseListResponse<DiscoveryInfo> response = apiResponse.getSuccessObject();
		// An existing success object is reused rather than replaced, so later field callbacks
		// parse into the same response.
		if (response == null) {
			response = new BaseListResponse<DiscoveryInfo>() {

				@Override
				public DiscoveryInfo getModelInfo(JsonParser jsonParser) {
					try {
						return processInfo(DiscoveryInfo.fromJsonParser(jsonParser));
					} catch (Throwable e) {
						e.printStackTrace();
					}

					return null;
				}
			};
		}

		response.parse(jsonParser, "discoveries");
		apiResponse.setSuccessObject(response);
	}
}
