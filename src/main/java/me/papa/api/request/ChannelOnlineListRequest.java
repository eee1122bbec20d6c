/*
 * Streams one page of a channel's online users. perform fills in the tag, the page size and the
 * cursor from the fragment's paging state, then starts the base request. processResponseField
 * parses the answer into a ChannelOnlineResponse.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.ChannelOnlineResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through the users online in a channel ("channelol/list"): count and cursor come from the
 * fragment, except on a clearing load; the users come under "online".
 */
public class ChannelOnlineListRequest extends AbstractStreamingRequest<ChannelOnlineResponse> {

	/**
	 * This is the list screen whose page size and next cursor shape every page this request asks
	 * for.
	 */
	private final BaseListFragment fragment;

	public ChannelOnlineListRequest(BaseListFragment fragment, AbstractApiCallbacks<ChannelOnlineResponse> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "channelol/list";
	}

	public void perform(String tag) {
		RequestParams params = getParams();
		params.put("tag", tag);
		int count = fragment.getItemCountPerPage();
		// A page size of zero or less falls back to 20. For example, 0 sends count=20, while 15
		// sends count=15.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// A clearing load or an empty cursor puts null, which leaves the cursor out so the first
		// page comes back. Otherwise the fragment's cursor asks for the page after it.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<ChannelOnlineResponse> response) throws IOException {
		ChannelOnlineResponse online = new ChannelOnlineResponse();
		// Each call makes a fresh response object, so no earlier page's data carries over.
		online.parse(jp);
		response.setSuccessObject(online);
	}
}
