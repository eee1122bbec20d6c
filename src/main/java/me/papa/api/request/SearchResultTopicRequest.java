/*
 * Searches channels by keyword a page at a time through the client's getRequest and collects them
 * in one SearchResultListResponse. perform reads the page size and cursor from the list fragment,
 * which thus holds the paging state; processResponseField fills the list from the "tags" array.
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
import me.papa.model.TagInfo;
import me.papa.model.response.SearchResultListResponse;

/**
 * Pages through the channels whose names match a keyword ("search/tag"); they come under "tags".
 * The cursor comes from the fragment, except on a clearing load.
 */
public class SearchResultTopicRequest extends AbstractStreamingRequest<SearchResultListResponse<TagInfo>> {

	/**
	 * Supplies the page size and the next cursor on each perform.
	 */
	private final BaseListFragment listFragment;

	public SearchResultTopicRequest(BaseListFragment fragment, int loaderId, AbstractApiCallbacks<SearchResultListResponse<TagInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.listFragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "search/tag";
	}

	public void perform(String keyword) {
		RequestParams params = getParams();
		params.put("keyword", keyword);
		// A page size of zero or less falls back to 20: a fragment reporting 0 sends count "20",
		// one reporting 15 sends "15".
		int count = listFragment.getItemCountPerPage();
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = listFragment.getNextCursorId();
		// A clearing load starts from the top, so the cursor is dropped even if the fragment still
		// holds one; an empty cursor is sent as null as well.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<SearchResultListResponse<TagInfo>> response) throws IOException {
		// Reuses a success object already set on the response, so only the first call creates the
		// list.
		SearchResultListResponse<TagInfo> result = response.getSuccessObject();
		if (result == null) {
			result = new SearchResultListResponse<TagInfo>() {
				@Override
				public TagInfo getModelInfo(JsonParser jp) {
					// A channel whose parse throws is printed and returned as null instead of
					// ending the whole parse.
					try {
						return TagInfo.fromJsonParser(jp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		result.parse(jp, "tags");
		response.setSuccessObject(result);
	}
}
