/*
 * Writes a LooseListResponse to recommend_internal_v2.json in the app cache directory, the file
 * loadCachedResponse reads; RecommendInternalFragment.cacheList runs it on a new thread.
 */
package me.papa.fragment;

import me.papa.AppContext;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CacheObjectUtil;

final class SaveInternalCacheRunnable implements Runnable {

	final RecommendInternalFragment fragment;

	final LooseListResponse response;

	SaveInternalCacheRunnable(RecommendInternalFragment internalFragment, LooseListResponse listResponse) {
		super();
		fragment = internalFragment;
		response = listResponse;
	}

	@Override
	public final void run() {
		CacheObjectUtil.writeObject((new StringBuilder()).append(AppContext.getContext().getCacheDir()).append("/recommend_internal_v2.json").toString(), response);
	}
}
