package me.papa.api.request;

import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.GiftRankListResponse;

/**
 * Pages through the people who gave one gift to a post or a user, with how many each gave
 * ("gift/post/gift/usercount" or "gift/user/gift/usercount"), as PostGiftCountRequest pages.
 */
public class PostGiftUserPriceRequest extends PostGiftCountRequest {

	public PostGiftUserPriceRequest(BaseListFragment fragment, AbstractApiCallbacks<GiftRankListResponse> callbacks, int type) {
		super(fragment, callbacks, type, "gift/usercount");
	}

	public void perform(String id, String gift) {
		getParams().put("gift", gift);
		perform(id);
	}
}
