/*
 * Searches users by keyword a page at a time through the client's getRequest and gathers them in
 * one SearchResultListResponse. The list fragment keeps the paging state: perform takes the page
 * size and next cursor from it, and processResponseField reads the "users" array.
 */
package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;
import me.papa.model.response.SearchResultListResponse;

/**
 * Pages through the users whose names match a keyword ("search"); they come under "users". The
 * cursor comes from the fragment, except on a clearing load.
 */
public class SearchResultUserRequest extends AbstractStreamingRequest<SearchResultListResponse<FollowInfo>> {

	/**
	 * Asked on every perform for the page size and the cursor to continue from.
	 */
	private final BaseListFragment listFragment;

	public SearchResultUserRequest(BaseListFragment fragment, int loaderId, AbstractApiCallbacks<SearchResultListResponse<FollowInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.listFragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "search";
	}

	public void perform(String keyword) {
		RequestParams params = getParams();
		params.put("keyword", keyword);
		// Any page size of zero or below is replaced by 20, so a fragment returning -1 sends count
		// "20" while one returning 30 sends "30".
		int count = listFragment.getItemCountPerPage();
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = listFragment.getNextCursorId();
		// When the load clears the list, paging restarts and the fragment's cursor is ignored; an
		// empty cursor also goes as null.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<SearchResultListResponse<FollowInfo>> response) throws IOException {
		// An object already set on the response is filled further; a new one is made only when
		// none exists yet.
		SearchResultListResponse<FollowInfo> result = response.getSuccessObject();
		if (result == null) {
			result = new SearchResultListResponse<FollowInfo>() {
				@Override
				public FollowInfo getModelInfo(JsonParser jp) {
					try {
						// A user entry whose parse throws is printed and comes back as null, so
						// one bad entry doesn't abort the rest.
						return FollowInfo.fromJsonParser(jp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		result.parse(jp, "users");
		response.setSuccessObject(result);
	}
}
