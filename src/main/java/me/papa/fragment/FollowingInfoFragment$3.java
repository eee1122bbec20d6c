package me.papa.fragment;

import java.io.File;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;

final class FollowingInfoFragment$3 extends FetchFollowListRequest {
	private File cacheFile;
	final FollowingInfoFragment owner;
	
	FollowingInfoFragment$3(FollowingInfoFragment this$0, BaseListFragment fragment, AbstractStreamingApiCallbacks requestResult){
		super(fragment, requestResult);
		owner = this$0;
	}

	@Override
	public final File getCacheFile() {
		// Built on the first call and then reused for the life of this request object.
		if (cacheFile == null) {
			cacheFile = new File(getContext().getCacheDir(),
	                owner.getCacheFileName());
		}
		
		return cacheFile;
	}

	@Override
	protected final String getRequestUrl() {
		// The URL is the base path, count, cursor and user query parameter, joined with nothing
		// between them and in this order.
		return String.format("%s%s%s%s",
				owner.getBasePath(),
		        getCountString(),
		        getNextCursorIdString(),
		        owner.getUserQueryParam());
	}

	@Override
	protected final String getBaseUrl() {
		return owner.getBasePath();
	}
}
