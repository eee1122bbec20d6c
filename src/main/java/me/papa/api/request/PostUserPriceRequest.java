package me.papa.api.request;

import me.papa.api.AbstractApiCallbacks;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.GiftRankListResponse;

/**
 * Pages through the people who gave gifts to a post or a user, ranked by what they spent
 * ("gift/post/userprice" or "gift/user/userprice"), as PostGiftCountRequest pages.
 */
public class PostUserPriceRequest extends PostGiftCountRequest {

	public PostUserPriceRequest(BaseListFragment fragment, AbstractApiCallbacks<GiftRankListResponse> callbacks, int type) {
		super(fragment, callbacks, type, "userprice");
	}
}
