/*
 * Fetches suggestions for a partly typed keyword through the client's getRequest and collects them
 * in a BaseListResponse from the "texts" array. Unlike the search result requests it has no
 * paging: only the keyword is sent, with no count or cursor.
 */
package me.papa.api.request;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.SearchSuggestInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Loads the search words suggested while the user types a keyword ("search/suggest/text"); they
 * come under "texts".
 */
public class SearchSuggestRequest extends AbstractStreamingRequest<BaseListResponse<SearchSuggestInfo>> {

	/**
	 * The fragment only supplies the activity; the loader manager is passed separately and a fresh
	 * unique loader id is taken for each instance.
	 */
	public SearchSuggestRequest(Fragment fragment, LoaderManager loaderManager, AbstractApiCallbacks<BaseListResponse<SearchSuggestInfo>> callbacks) {
		super(fragment.getActivity(), loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "search/suggest/text";
	}

	public void perform(String keyword) {
		getParams().put("keyword", keyword);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<SearchSuggestInfo>> response) throws IOException {
		// Reuses a list already set on the response, creating it only when none is there.
		BaseListResponse<SearchSuggestInfo> suggestions = response.getSuccessObject();
		if (suggestions == null) {
			suggestions = new BaseListResponse<SearchSuggestInfo>() {
				@Override
				public SearchSuggestInfo getModelInfo(JsonParser jp) {
					// A suggestion whose parse throws is printed and given back as null, so one
					// bad entry doesn't stop the parse.
					try {
						return SearchSuggestInfo.fromJsonParser(jp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		suggestions.parse(jp, "texts");
		response.setSuccessObject(suggestions);
	}
}
