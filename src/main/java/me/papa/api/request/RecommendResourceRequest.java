/*
 * Builds a GET request for a paged list of channel items and parses the streamed JSON reply into a
 * list response. buildPath joins the fixed path with a count taken from the fragment and an
 * optional URL-encoded cursor. getRequest expands that path under the "/api/v2/" prefix on the
 * first call and caches the result in request. processResponseField fills the response's success
 * object from the "channels" field, and no response ever shows an alert.
 */
package me.papa.api.request;

import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.ChannelItemInfo;

public abstract class RecommendResourceRequest extends
		AbstractStreamingRequest<BaseListResponse<ChannelItemInfo>> {

	private BaseListFragment fragment;

	public RecommendResourceRequest(BaseListFragment fragment,
			LoaderManager loaderManager, int reqId,
			AbstractStreamingApiCallbacks<BaseListResponse<ChannelItemInfo>> callbacks) {
		super(fragment.getActivity(), loaderManager, reqId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient httpClient,
			String requestUri, RequestParams params) {
		return httpClient.getRequest(requestUri);
	}

	@Override
	protected String buildPath() {
		// Example: with 15 items per page and cursor "a b", the path is
		// "channel/top2?count=15&cursor=a+b", because URLEncoder turns the space into a plus sign.
		return String.format("%s%s%s", "channel/top2", getCountString(),
				getNextCursorIdString());
	}

	public String getCountString() {
		int count = fragment.getItemCountPerPage();
		// A per-page count of zero or less falls back to 20, so the query always asks for a
		// positive count.
		return String.format("?%s=%s", "count",
				count <= 0 ? 20 : count);
	}

	public String getNextCursorIdString() {
		String cursorIdString = null;
		boolean clear = getClearOnAdd();
		// When the list is cleared on add, the cursor is forced empty so the first page is
		// requested again.
		String cursorId = clear ? "" : (null == fragment) ? null : fragment
				.getNextCursorId();
		try {
			// A null or empty cursor adds nothing; otherwise the pair starts with "&" because
			// getCountString already opened the query with "?".
			cursorIdString = TextUtils.isEmpty(cursorId) ? ""
					: String.format("&%s=%s", "cursor",
							URLEncoder.encode(cursorId, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return cursorIdString;
	}

	@Override
	public HttpUriRequest getRequest() {
		// The request is built once and reused, so the count and cursor are read only on the first
		// call.
		if (null == request) {
			ApiHttpClient httpClient = ApiHttpClient.getInstance(context);
			String path = buildPath();
			String requestUri = ApiUrlHelper.expandPath(path, isSigned(), isSecure(),
					"/api/v2/");
			request = buildRequest(httpClient, requestUri, getParams());
		}

		return request;
	}

	@Override
	public void processResponseField(String fieldName,
			JsonParser jsonParser,
			StreamingApiResponse<BaseListResponse<ChannelItemInfo>> response)
			throws IOException {
		BaseListResponse<ChannelItemInfo> successObject = response
				.getSuccessObject();

		if (null == successObject) {
			// The anonymous subclass supplies per-item parsing; an item whose parsing throws is
			// returned as null instead of failing the whole list.
			successObject = new BaseListResponse<ChannelItemInfo>() {

				@Override
				public ChannelItemInfo getModelInfo(JsonParser parser) {
					try {
						return ChannelItemInfo.fromJsonParser(parser);
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				public void initModelInfo(ChannelItemInfo modelInfo) {
					// No operation
				}

			};
		}

		// Parses into the existing success object when the response already holds one, and a new
		// one otherwise, then stores it back on the response.
		successObject.parse(jsonParser, "channels");
		response.setSuccessObject(successObject);
	}

	@Override
	public boolean shouldShowAlertForRequest(
			ApiResponse<BaseListResponse<ChannelItemInfo>> response) {
		return false;
	}
}
