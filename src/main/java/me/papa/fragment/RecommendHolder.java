/*
 * Fetches lists of recommended registration categories for a TimelineFragment and feeds them into
 * a RecommendCategoryAdapter. A caller runs constructAndPerformRequest or reset. One request and
 * one callback object are built lazily and reused for every page. The callbacks write results into
 * the adapter, the holder's cursor and the fragment's load-more flag. The loading flag is flipped
 * on request start and finish, so it blocks overlapping requests only while each start is paired
 * with exactly one finish.
 */
package me.papa.fragment;

import android.content.Context;
import android.util.Log;

import java.util.List;

import me.papa.R;
import me.papa.adapter.RecommendCategoryAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchRegisterRecommendListRequest;
import me.papa.home.fragment.TimelineFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.model.RecommendRegisterInfo;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class RecommendHolder {
	private boolean loading;
	private String nextCursorId = null;
	private FetchRegisterRecommendListRequest request;
	private StreamingRequestCallbacks callbacks;
	private TimelineFragment fragment;
	private RecommendCategoryAdapter adapter;

	public RecommendHolder(Context context, TimelineFragment fragment) {
		this.fragment = fragment;
		this.adapter = new RecommendCategoryAdapter(context, fragment);
	}

	private FetchRegisterRecommendListRequest createRequest(
			AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> callbacks) {
		FetchRegisterRecommendListRequest request = new FetchRegisterRecommendListRequest(
				fragment, R.id.request_id_recommend_category, callbacks);
		return request;
	}

	/**
	 * Flips rather than sets the flag, so it stays correct only if start and finish calls
	 * alternate.
	 */
	protected void toggleLoading () {
		loading = loading ? false : true;
	}

	/**
	 * Checks run in order: fragment detached, request already in flight, then no network, which
	 * shows a toast; a request is sent only when all three pass.
	 */
	public void constructAndPerformRequest(boolean clearOnAdd) {
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
		} else if (loading) {
			Log.d(fragment.getSimpleName(),
					"Is loading already set, not performing request");
		} else if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
		} else {
			if (null == callbacks) {
				callbacks = new StreamingRequestCallbacks();
			}
			if (null == request) {
				request = createRequest(callbacks);
			}
			// A true clearOnAdd marks a first-page fetch: the request is told to replace and to
			// cache, and onSuccess2 later empties the adapter and scrolls to the top; false
			// appends the next page instead.
			request.setClearOnAdd(clearOnAdd);
			request.setNeedCache(clearOnAdd);
			callbacks.setClearExisting(clearOnAdd);
			request.perform();
		}
	}

	public RecommendCategoryAdapter getAdapter() {
		return adapter;
	}

	public String getNextCursorId () {
		return nextCursorId;
	}

	/**
	 * Starts a fresh first-page fetch, then copies the cursor the holder holds at this moment into
	 * the fragment; an empty adapter always shows the load-more view.
	 */
	public void reset () {
		constructAndPerformRequest(true);
		fragment.setNextCursorId(nextCursorId);
		if (getAdapter().getCount() > 0) {
			fragment.pullToRefreshListView.showLoadMoreView(fragment.isNeedLoadMore());
		} else {
			fragment.pullToRefreshListView.showLoadMoreView(true);
		}
	}

	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}

	protected class StreamingRequestCallbacks extends
	AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> {
		private boolean clearExisting;

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<RecommendRegisterInfo>> response) {		
			Toaster.toastLong(R.string.could_not_refresh);
			getAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(BaseListResponse<RecommendRegisterInfo> response) {
			// Clearing runs before adding, so a refresh replaces the old list instead of appending
			// to it.
			if (clearExisting) { 
				getAdapter().clearItem();
				fragment.scrollToTop();
			}

			// A null response or null inner list still reaches the notify and load-more update
			// below, leaving the cursor and load-more flag unchanged.
			if (null != response) {
				LooseListResponse<RecommendRegisterInfo> looseListResponse = response.getLooseListResponse();
				if (null != looseListResponse) {
					List<RecommendRegisterInfo> recommendItems = looseListResponse.getList();
					getAdapter().addItem(recommendItems);
					setNextCursorId(looseListResponse.getNextCursorId());
					fragment.setNeedLoadMore(looseListResponse.getHasMore());
				}
			}
			getAdapter().notifyDataSetChanged();
			fragment.pullToRefreshListView.showLoadMoreView(fragment.isNeedLoadMore());
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			fragment.pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

		private void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
		}
	}

}
