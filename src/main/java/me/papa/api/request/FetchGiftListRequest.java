/*
 * Loads a page of gifts into a GiftListResponse, which parses the whole reply from the streaming
 * parser. perform(id) puts the owner id under "user" or "post", depending on the type given to the
 * constructor. It then adds the page size and cursor from the fragment and runs the inherited
 * perform.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.GiftListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through the gifts a user (type 0) or a post (any other type) received ("gift/list").
 */
public class FetchGiftListRequest extends AbstractStreamingRequest<GiftListResponse> {

	private final BaseListFragment fragment;

	private final int type;

	public FetchGiftListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<GiftListResponse> callbacks, int type) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.fragment = fragment;
		this.type = type;
	}

	@Override
	protected String getPath() {
		return "gift/list";
	}

	public void perform(String id) {
		RequestParams params = getParams();
		// Example: type 0 with id "42" sends user=42. Type 1, or any other non-zero value, sends
		// post=42 instead.
		params.put(type == 0 ? "user" : "post", id);
		int count = fragment.getItemCountPerPage();
		// A page size of 0 or less is sent as "20".
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// No cursor is sent on a clearing load or when the fragment's cursor is empty.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<GiftListResponse> response) throws IOException {
		GiftListResponse gifts = new GiftListResponse();
		gifts.parse(jp);
		response.setSuccessObject(gifts);
	}
}
