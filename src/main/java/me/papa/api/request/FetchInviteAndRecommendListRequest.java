/*
 * Fetches one page of invite and recommendation entries by GET and streams the JSON array into an
 * InviteAndRecommendListResponse held by the response. buildUrl joins the subclass's base path, a
 * count parameter and an optional cursor; getCountString and getLastIdString share the lastId
 * field and the refreshing flag. After refresh() sets that flag, each URL build copies the
 * fragment's last id into lastId, so the request asks for the page after it. parseResponse then
 * drops the extra leading item the server sends when a cursor is given.
 */
package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.InviteAndRecommendInfo;
import me.papa.model.InviteAndRecommendListResponse;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public abstract class FetchInviteAndRecommendListRequest extends AbstractStreamingRequest {
	private String lastId;
	private BaseListFragment fragment;
	/**
	 * Stays true once refresh() has run; no method here resets it.
	 */
	private boolean refreshing = false;

	public final void refresh() {
		refreshing = true;
		perform();
	}

	public FetchInviteAndRecommendListRequest(BaseListFragment fragment,
			AbstractStreamingApiCallbacks callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), 0, callbacks);
		this.fragment = fragment;
	}

	@Override
	public final boolean isCacheable() {
		//noinspection FalseConstant
		return false;
	}

	@Override
	protected final HttpUriRequest createHttpRequest(String url,
			RequestParams params) {
		return ApiHttpClient.createGetRequest(url);
	}

	@Override
	public final void parseResponse(JsonParser jp, StreamingApiResponse response)
			throws IOException {

		long start = System.currentTimeMillis();
		InviteAndRecommendListResponse feedListResponse = (InviteAndRecommendListResponse) response
				.getSuccessObject();
		
		if (feedListResponse == null) {
			feedListResponse = new InviteAndRecommendListResponse();
			response.setSuccessObject(feedListResponse);
		}
		
		JsonToken token = jp.getCurrentToken();
		
		// A JSON null body leaves the success object as an empty response with nothing set.
		if (token != JsonToken.VALUE_NULL) {

			jp.nextToken(); // will return JsonToken.START_ARRAY
			
			List<InviteAndRecommendInfo> list = new ArrayList<InviteAndRecommendInfo>();
			AppContext.getContext();

			long startParse = System.currentTimeMillis();
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				InviteAndRecommendInfo info = InviteAndRecommendInfo.parse(jp);

				if (info != null) {
					list.add(info);
				}
			}
			int count = list.size();
			
			// Tests the lastId field filled while building the URL. Example: 20 per page with a
			// cursor asks for count=21; if 21 items come back the first is dropped, leaving count
			// 20.
			if (count > 0 && !TextUtils.isEmpty(lastId)) {
				// 请求指定起始ID时（即非第一次请求时），服务器会额外加一条起始ID的数据
				list.remove(0);
				--count;
			}

			// This local hides the field, so the field keeps the cursor used for the request; the
			// new last id goes only into the response.
			String lastId = "";

			if (count > 0) {
				lastId = list.get(count - 1).getId();
			}

			feedListResponse.setCount(count);
			feedListResponse.setLastId(lastId);
			feedListResponse.setItems(list);

		}

	}

	protected abstract String getBasePath();

	@Override
	protected String buildUrl() {
		return String.format("%s%s%s", getBasePath(), getCountString(),
				getLastIdString());
	}

	public String getCountString() {
		int listPerPageCount = fragment.getItemCountPerPage();
		// Calling getLastIdString here may also copy the fragment's last id into the field before
		// the check.
		if (!TextUtils.isEmpty(getLastIdString())) {
			// 请求指定起始ID时（即非第一次请求时），服务器会额外加一条起始ID的数据
			listPerPageCount++;
		}

		return String.format("?%s=%s", "count",
				listPerPageCount > 0 ? listPerPageCount : 20);
	}

	public String getLastIdString() {
		if (refreshing && !TextUtils.isEmpty(fragment.getLastId())) {
			lastId = fragment.getLastId();
		}
		
		return TextUtils.isEmpty(lastId) ? "" : String.format("&%s=%s",
				"cursor", lastId);
	}
}
