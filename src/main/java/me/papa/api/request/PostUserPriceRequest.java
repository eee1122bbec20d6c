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
 * Pages through the people who gave gifts to a post or a user, ranked by what they spent. Type 0
 * is a post's ("gift/post/userprice", id under "post"), any other a user's ("gift/user/userprice",
 * id under "user"). The cursor comes from the fragment, except on a clearing load.
 */
public class PostUserPriceRequest extends AbstractStreamingRequest<GiftRankListResponse> {

	private final BaseListFragment listFragment;

	private final int giftType;

	public PostUserPriceRequest(BaseListFragment fragment, AbstractApiCallbacks<GiftRankListResponse> callbacks, int type) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.listFragment = fragment;
		this.giftType = type;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return giftType == 0 ? "gift/post/userprice" : "gift/user/userprice";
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
