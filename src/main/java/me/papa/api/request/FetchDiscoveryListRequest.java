/*
 * Loads a page of discovery items for a channel and parses them from the "discoveries" array.
 * perform(String) puts the channel, refresh, count and cursor into the request params, then starts
 * the inherited perform. The no-argument perform forwards to it with no refresh value. Subclasses
 * choose the channel by overriding getChannel.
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
import me.papa.model.DiscoveryInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the discovery list of a channel ("timeline/channel"; getChannel names it, none
 * for the default one), under "discoveries".
 */
public class FetchDiscoveryListRequest extends AbstractStreamingRequest<BaseListResponse<DiscoveryInfo>> {

	private final BaseListFragment fragment;

	public FetchDiscoveryListRequest(BaseListFragment fragment, LoaderManager loaderManager, int loaderId,
			AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callbacks) {
		// The loader manager comes from the caller, not the fragment. The fragment is kept only
		// for its page size and cursor.
		super(fragment.getActivity(), loaderManager, loaderId, callbacks);
		this.fragment = fragment;
	}

	public String getChannel() {
		return null;
	}

	@Override
	protected String getPath() {
		return "timeline/channel";
	}

	@Override
	public void perform() {
		// Forwards with a null refresh so that every start goes through the same parameter setup.
		perform(null);
	}

	/**
	 * refresh, when given, asks the server for a fresh list rather than its cached one.
	 */
	public void perform(String refresh) {
		RequestParams params = getParams();
		params.put("channel", getChannel());
		params.put("refresh", refresh);
		int count = fragment.getItemCountPerPage();
		// A page size of 0 or less falls back to 20. So 0 sends "20", while 15 sends "15".
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// Null on a clearing load or when the fragment has no cursor, so no earlier position is
		// given.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		// Calls super.perform() rather than perform(). Here perform() is overridden to call
		// perform(null), which would loop back into this method.
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<DiscoveryInfo>> response) throws IOException {
		BaseListResponse<DiscoveryInfo> discoveries = new BaseListResponse<DiscoveryInfo>() {
			@Override
			public DiscoveryInfo getModelInfo(JsonParser parser) {
				try {
					return DiscoveryInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		discoveries.parse(jp, "discoveries");
		response.setSuccessObject(discoveries);
	}
}
