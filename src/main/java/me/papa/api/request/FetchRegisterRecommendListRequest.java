/*
 * Builds a paged streaming GET-style request for recommended-user categories. Each call to perform
 * copies the list fragment's current page size and next cursor into the request params before the
 * base class sends the request. processResponseField then turns the streamed body into a list of
 * RecommendRegisterInfo and sets it as the success object. The fragment is kept for the request's
 * whole life, because its paging state is read again on every perform.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.RecommendRegisterInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through the categories of users recommended to a new user ("tag/recommend/register"),
 * under "recommends".
 */
public class FetchRegisterRecommendListRequest extends AbstractStreamingRequest<BaseListResponse<RecommendRegisterInfo>> {

	/**
	 * Source of the page size and cursor; it is read at send time, not at construction.
	 */
	private final BaseListFragment fragment;

	public FetchRegisterRecommendListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> callbacks) {
		this(fragment, LoaderUtil.getUniqueId(), callbacks);
	}

	public FetchRegisterRecommendListRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "tag/recommend/register";
	}

	@Override
	public void perform() {
		RequestParams params = getParams();
		int count = fragment.getItemCountPerPage();
		// A page size of zero or below falls back to 20. For example, 0 sends count=20 and 15
		// sends count=15.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// On a clearing load, or when the fragment has no cursor yet, the cursor is put as null
		// rather than the fragment's value. This keeps a reload from continuing where an earlier
		// page stopped.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<RecommendRegisterInfo>> response) throws IOException {
		BaseListResponse<RecommendRegisterInfo> recommends = new BaseListResponse<RecommendRegisterInfo>() {
			@Override
			public RecommendRegisterInfo getModelInfo(JsonParser parser) {
				try {
					return RecommendRegisterInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		// Items are read from the "recommends" field. An item whose parse throws IOException is
		// returned as null after its stack trace is printed.
		recommends.parse(jp, "recommends");
		response.setSuccessObject(recommends);
	}
}
