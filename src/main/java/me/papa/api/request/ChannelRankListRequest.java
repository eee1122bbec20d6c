/*
 * Streams one page of a channel's listener ranking. perform takes the tag plus the page size and
 * cursor from the fragment, then starts the base request. processResponseField reads each entry
 * under "ranks" into a ChannelScoreInfo held by an anonymous BaseListResponse, and sets that list
 * as the success object.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ChannelScoreInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through a channel's listener ranking ("track/rank"); the scores come under "ranks".
 */
public class ChannelRankListRequest extends AbstractStreamingRequest<BaseListResponse<ChannelScoreInfo>> {

	/**
	 * This is the list screen that supplies the page size and the next cursor for every request.
	 */
	private final BaseListFragment fragment;

	public ChannelRankListRequest(BaseListFragment fragment, AbstractApiCallbacks<BaseListResponse<ChannelScoreInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "track/rank";
	}

	public void perform(String tag) {
		RequestParams params = getParams();
		params.put("tag", tag);
		int count = fragment.getItemCountPerPage();
		// A page size of zero or less becomes 20. For example, -1 sends count=20, while 30 sends
		// count=30.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// On a clearing load or with no cursor, null is put, which leaves the cursor out and
		// starts from the top of the ranking.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<ChannelScoreInfo>> response) throws IOException {
		// The anonymous subclass only decides how one entry is built: through
		// ChannelScoreInfo.fromJsonParser.
		BaseListResponse<ChannelScoreInfo> ranks = new BaseListResponse<ChannelScoreInfo>() {
			@Override
			public ChannelScoreInfo getModelInfo(JsonParser parser) {
				try {
					return ChannelScoreInfo.fromJsonParser(parser);
				} catch (IOException e) {
					// An IOException in one entry is printed and that entry comes back as null, so
					// the error does not leave getModelInfo.
					e.printStackTrace();
				}
				return null;
			}
		};
		// "ranks" is the key whose array holds the entries.
		ranks.parse(jp, "ranks");
		response.setSuccessObject(ranks);
	}
}
