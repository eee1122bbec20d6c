/*
 * Pages through a list of nearby people: a GET request whose URL is the subclass's base path, a
 * count, an optional cursor and a location part, and whose JSON array is streamed into a
 * NearbyPeopleResponse. loadFirstPage clears the cursor and the refreshing flag, while
 * loadNextPage and refresh set the flag so that getLastIdString takes the fragment's last id as
 * the cursor. With a cursor the count is raised by one and parseResponse removes the first
 * returned item, which repeats the cursor's entry.
 */
package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.NearbyPeopleResponse;
import me.papa.model.NearbyPersonInfo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public abstract class NearbyPeopleListRequest extends AbstractStreamingRequest {
	private String lastId;
	private BaseListFragment fragment;
	private boolean refreshing = false;

	public final void refresh() {
		refreshing = true;
		perform();
	}

	/**
	 * The first page goes without a cursor.
	 */
	public final void loadFirstPage() {
		refreshing = false;
		// Clearing the flag as well as lastId keeps getLastIdString from reloading the fragment's
		// id, so the URL has no cursor and the count is not raised.
		lastId = null;
		perform();
	}

	/**
	 * Later pages start from the fragment's last id, as after refresh().
	 */
	public final void loadNextPage() {
		refresh();
	}

	public NearbyPeopleListRequest(BaseListFragment fragment,
			AbstractStreamingApiCallbacks callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(),
				R.layout.request_status_view, callbacks);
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
		NearbyPeopleResponse feedListResponse = (NearbyPeopleResponse) response
				.getSuccessObject();
		
		if (feedListResponse == null) {
			feedListResponse = new NearbyPeopleResponse();
			response.setSuccessObject(feedListResponse);
		}
		
		JsonToken token = jp.getCurrentToken();
		
		if (token != JsonToken.VALUE_NULL) {

			jp.nextToken(); // will return JsonToken.START_ARRAY
			
			List<NearbyPersonInfo> list = new ArrayList<NearbyPersonInfo>();
			AppContext.getContext();

			long startParse = System.currentTimeMillis();
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				NearbyPersonInfo info = NearbyPersonInfo.parse(jp);

				if (info != null) {
					list.add(info);
				}
			}
			int count = list.size();
			
			// Example: the fragment says 10 per page and a cursor is set, so count=11 is
			// requested; 11 people back means the first is removed and count becomes 10, whose
			// last id goes into the response.
			if (count > 0 && !TextUtils.isEmpty(lastId)) {
				// 请求指定起始ID时（即非第一次请求时），服务器会额外加一条起始ID的数据
				list.remove(0);
				--count;
			}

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
		return String.format("%s%s%s%s", getBasePath(), getCountString(),
				getLastIdString(), getLocationString());
	}
	
	/**
	 * Returns an empty string here, so the URL ends with the cursor unless a subclass overrides it
	 * to append location parameters.
	 */
	public String getLocationString() {
		return "";
	}

	public String getCountString() {
		int listPerPageCount = fragment.getItemCountPerPage();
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
