/*
 * Streaming request for the paged list of followed channels. perform fills count and cursor from
 * the list fragment's paging state on each call, then defers to the base class.
 * processResponseField reads the "subscribeTags" list into SubscribedChannelInfo items and sets it
 * as the success object.
 */
package me.papa.api.request;

import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the channels the user follows ("tag/subscribe/new"), under "subscribeTags".
 */
public class FetchSubscribedChannelsRequest extends AbstractStreamingRequest<BaseListResponse<SubscribedChannelInfo>> {

	private final BaseListFragment fragment;

	public FetchSubscribedChannelsRequest(BaseListFragment fragment, LoaderManager loaderManager, int loaderId,
			AbstractStreamingApiCallbacks<BaseListResponse<SubscribedChannelInfo>> callbacks) {
		// Only the loader manager comes from the caller. The context is still the fragment's
		// activity, so the fragment must be attached when this is built.
		super(fragment.getActivity(), loaderManager, loaderId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "tag/subscribe/new";
	}

	@Override
	public void perform() {
		RequestParams params = getParams();
		int count = fragment.getItemCountPerPage();
		// Page sizes of zero or below become 20. For example, -1 sends count=20.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// A clearing load or a missing cursor puts null for the cursor, so the list restarts from
		// its first page.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<SubscribedChannelInfo>> response) throws IOException {
		BaseListResponse<SubscribedChannelInfo> channels = new BaseListResponse<SubscribedChannelInfo>() {
			@Override
			public SubscribedChannelInfo getModelInfo(JsonParser parser) {
				try {
					return SubscribedChannelInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		// A channel entry that throws IOException is kept as null after its trace is printed.
		channels.parse(jp, "subscribeTags");
		response.setSuccessObject(channels);
	}
}
