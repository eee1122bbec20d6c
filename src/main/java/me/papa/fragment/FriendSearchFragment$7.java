package me.papa.fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;

final class FriendSearchFragment$7 extends FetchFollowListRequest {
	final FriendSearchFragment owner;
	/**
	 * Fixed when the request is built, so later edits do not change this request's URL, including
	 * for later pages.
	 */
	private final String keyword;
	
	FriendSearchFragment$7(FriendSearchFragment this$0, BaseListFragment fragment, AbstractStreamingApiCallbacks requestResult, String currentKeyword) {
		super(fragment, requestResult);
		owner = this$0;
		keyword = currentKeyword;
	}

	@Override
	protected final String getRequestUrl() {
		// Joined in this order: path, count, key, cursor. For example, the keyword "a b" appears
		// as "&key=a+b".
		String result = String.format("%s%s%s%s",
		        "search/helios",
		        getCountString(),
                buildKeyParam(),
                getNextCursorIdString());
        return result;
	}
	
	@Override
	protected final String getBaseUrl() {
		return "search/helios";
	}
	
	private String buildKeyParam() {
		String str = null;
		try {
			// Form encoding, so spaces become "+" and non-ASCII text is sent as UTF-8 percent
			// escapes.
			str = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       return "&key=" + str;
    }
}
