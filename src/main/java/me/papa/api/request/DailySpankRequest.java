/*
 * Streams the daily featured list in one of two modes. Built with a plain context, it sends no
 * paging params; built from a list fragment, it adds the page size and cursor on each perform.
 * Every entry under "stags" is parsed by DailySpankInfo.parse inside an anonymous
 * BaseListResponse, which becomes the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DailySpankInfo;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the daily featured items ("dailybanner"), under "stags". From a list screen the page
 * size and cursor come from it.
 */
public class DailySpankRequest extends AbstractStreamingRequest<BaseListResponse<DailySpankInfo>> {

	/**
	 * Is null when the context constructor is used, and that turns paging off in perform. It is
	 * not final because only the fragment constructor sets it.
	 */
	private BaseListFragment fragment;

	public DailySpankRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<BaseListResponse<DailySpankInfo>> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	public DailySpankRequest(BaseListFragment fragment, LoaderManager loaderManager, AbstractApiCallbacks<BaseListResponse<DailySpankInfo>> callbacks) {
		// The context is the fragment's activity, but the loader manager is the one the caller
		// passes, which need not be the fragment's.
		this(fragment.getActivity(), loaderManager, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "dailybanner";
	}

	@Override
	public void perform() {
		// Without a fragment, the request goes out with only the params already set and no count
		// or cursor.
		if (fragment != null) {
			RequestParams params = getParams();
			int count = fragment.getItemCountPerPage();
			// A page size of zero or less falls back to 20. For example, 0 sends count=20.
			params.put("count", String.valueOf(count > 0 ? count : 20));
			String cursor = fragment.getNextCursorId();
			// On a clearing load or with an empty cursor, null is put, which leaves the cursor out
			// so the list starts from its first page.
			params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		}
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<DailySpankInfo>> response) throws IOException {
		BaseListResponse<DailySpankInfo> list = new BaseListResponse<DailySpankInfo>() {
			@Override
			public DailySpankInfo getModelInfo(JsonParser parser) {
				try {
					return DailySpankInfo.parse(parser);
				} catch (IOException e) {
					// A failed entry is printed and comes back as null instead of ending the page
					// with an error.
					e.printStackTrace();
				}
				return null;
			}
		};
		list.parse(jp, "stags");
		response.setSuccessObject(list);
	}
}
