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
import me.papa.model.response.GiftRankListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through the gifts a post or a user received, with their counts and the total price. Type 0
 * is a post's ("gift/post/giftcount", id under "post"), any other a user's ("gift/user/giftcount",
 * id under "user"). The cursor comes from the fragment, except on a clearing load.
 */
public class PostGiftCountRequest extends AbstractStreamingRequest<GiftRankListResponse> {

	private final BaseListFragment listFragment;

	private final int giftType;

	private final String list;

	public PostGiftCountRequest(BaseListFragment fragment, AbstractApiCallbacks<GiftRankListResponse> callbacks, int type) {
		this(fragment, callbacks, type, "giftcount");
	}

	/**
	 * The same paging over another of the lists under "gift/post/" and "gift/user/".
	 */
	protected PostGiftCountRequest(BaseListFragment fragment, AbstractApiCallbacks<GiftRankListResponse> callbacks, int type, String list) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.listFragment = fragment;
		this.giftType = type;
		this.list = list;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return (giftType == 0 ? "gift/post/" : "gift/user/") + list;
	}

	public void perform(String id) {
		RequestParams params = getParams();
		params.put(giftType == 0 ? "post" : "user", id);
		int count = listFragment.getItemCountPerPage();
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = listFragment.getNextCursorId();
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<GiftRankListResponse> response) throws IOException {
		GiftRankListResponse rankList = response.getSuccessObject();
		if (rankList == null) {
			rankList = new GiftRankListResponse();
		}
		rankList.parse(jp);
		response.setSuccessObject(rankList);
	}
}
