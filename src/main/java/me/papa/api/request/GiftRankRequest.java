/*
 * Streaming, paged request for one gift ranking. The ranking type supplies the path, and perform
 * fills count and cursor from the list fragment before the base class sends a GET.
 * processResponseField parses into one GiftRankListResponse, reusing the response's existing
 * success object when it has one.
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
import me.papa.model.GiftRankType;
import me.papa.model.response.GiftRankListResponse;

/**
 * Pages through one gift ranking (senders or receivers of a day, week, month or all time); the
 * ranking type is the path. The cursor comes from the fragment, except on a clearing load.
 */
public class GiftRankRequest extends AbstractStreamingRequest<GiftRankListResponse> {

	private final BaseListFragment listFragment;

	/**
	 * Fixed for the life of the request; a null type would make getPath throw.
	 */
	private final GiftRankType type;

	public GiftRankRequest(BaseListFragment fragment, int loaderId, AbstractApiCallbacks<GiftRankListResponse> callbacks, GiftRankType rankType) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.listFragment = fragment;
		this.type = rankType;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Sent as a GET, so count and cursor travel in the query.
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return type.getValue();
	}

	@Override
	public void perform() {
		RequestParams params = getParams();
		int count = listFragment.getItemCountPerPage();
		// Page size falls back to 20 when the fragment reports zero or less.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = listFragment.getNextCursorId();
		// A clearing load, or an empty cursor, puts null instead of the fragment's cursor, so the
		// ranking restarts at its top.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<GiftRankListResponse> response) throws IOException {
		// Reusing the existing object means repeated calls parse into the same
		// GiftRankListResponse instead of discarding what earlier calls read.
		GiftRankListResponse rankList = response.getSuccessObject();
		if (rankList == null) {
			rankList = new GiftRankListResponse();
		}
		rankList.parse(jp);
		response.setSuccessObject(rankList);
	}
}
