/*
 * Keeps the list state for one ranking range of a GiftRankFragment: its adapter, next cursor,
 * hasMore flag and an in-flight flag. constructAndPerformRequest sends one reused request whose
 * callbacks append pages to the adapter, emptying it first on a fresh load. reset copies this
 * holder's paging state into the fragment, whose cursor and load-more fields are shared by all
 * ranges, and starts the first load when the adapter is empty.
 */
package me.papa.fragment;

import android.util.Log;

import java.io.File;
import java.util.List;

import me.papa.R;
import me.papa.adapter.GiftRankAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.GiftRankRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.GiftIndexInfo;
import me.papa.model.GiftRankType;
import me.papa.model.response.GiftRankListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoaderUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class GiftRankHolder {

	private boolean loading;
	/**
	 * Starts true so an empty holder can request its first page from reset.
	 */
	private boolean hasMore = true;
	private String nextCursorId = null;
	private boolean sendMode = false;
	private GiftRankFragment fragment;
	
	private GiftRankAdapter adapter;
	private RankCallbacks callbacks;
	
	private GiftRankRequest request;
	
	private GiftRankType rankType;
	
	public GiftRankHolder(GiftRankFragment fragment, boolean sendMode, GiftRankType rankType) {
		this.sendMode = sendMode;
		this.fragment = fragment;
		this.rankType = rankType;
	}
	
	/**
	 * The request caches responses in the app cache dir under a name made from the rank type value
	 * with every slash turned into an underscore, e.g. a value x/y gives x_y.json. No file is made
	 * unless fragment.isNeedLoadCache() is true; once made it is kept.
	 */
	private GiftRankRequest createRequest(AbstractStreamingApiCallbacks<GiftRankListResponse> callbacks) {
		return new GiftRankRequest(fragment, LoaderUtil.getUniqueId(), callbacks, rankType) {
			File cacheFile = null;

			private String cacheFileName() {
				return rankType.getValue().replaceAll("/", "_") + ".json";
			}

			@Override
			public File cacheResponseFile() {
				if (fragment.isNeedLoadCache() && cacheFile == null) {
					cacheFile = new File(getContext().getCacheDir(), cacheFileName());
				}
				return cacheFile;
			}
		};
	}
	
	// Called on both request start and finish.
	protected void toggleLoading() {
		if (!loading) {
			this.loading = true;
		} else {
			this.loading = false;
		}
	}
	
	/**
	 * Returns early when the fragment is detached, a request is in flight, or there is no network
	 * (after a toast and a reset of the pull-to-refresh view). The request and callbacks are built
	 * once and reused; clear marks a fresh first-page load, which replaces the items, enables the
	 * cache and tells the callbacks to empty the adapter on success.
	 */
	public void constructAndPerformRequest(boolean clear) {
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
			return;
		}

		if (loading) {
			Log.d(fragment.getSimpleName(), "Is loading already set, not performing request");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);
			if (fragment.pullRefreshListView != null) {
				fragment.pullRefreshListView.reset();
			}
			return;
		}
		
		if (callbacks == null) {
			callbacks = new RankCallbacks();
		}
		
		if (request == null) {
			request = createRequest(callbacks);
		}
		
		request.setClearOnAdd(clear);
		request.setNeedCache(clear);
		callbacks.setClearPending(clear);
		
		request.perform();
	}
	
	public GiftRankAdapter getAdapter() {
		if (adapter == null) {
			adapter = new GiftRankAdapter(fragment, sendMode);
		}
		return adapter;
	}
	
	public String getNextCursorId() {
		return nextCursorId;
	}
	
	public boolean isNeedLoadMore() {
		return hasMore;
	}
	
	public void setNeedLoadMore(boolean value) {
		hasMore = value;
	}
	
	public void setNextCursorId(String cursorId) {
		nextCursorId = cursorId;
	}
	
	/**
	 * Loads the first page only when the adapter is empty and more data is possible. The
	 * fragment's cursor and load-more state are then overwritten with this holder's, so paging
	 * continues where this range left off.
	 */
	public void reset() {
		if (getAdapter().getCount() < 1) {
			if (hasMore) {
				constructAndPerformRequest(true);
			}
		}

		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(isNeedLoadMore());
		fragment.pullRefreshListView.showLoadMoreView(isNeedLoadMore());
	}
	
	private class RankCallbacks extends AbstractStreamingApiCallbacks<GiftRankListResponse> {
		
		protected boolean clearPending;

		@Override
		protected void onError(ApiResponse<GiftRankListResponse> response) {
			// Shows the response message and ends the refresh spinner, leaving cursor, hasMore and
			// items untouched.
			ResponseMessage.show(response);
			getAdapter().notifyDataSetChanged();
			fragment.pullRefreshListView.onRefreshComplete();
		}
		
		@Override
		protected void onSuccess(GiftRankListResponse response) {
			// firstPage is captured before clearPending is reset so the visitor check below still
			// sees a fresh load.
			boolean firstPage = clearPending;
			if (clearPending) {
				getAdapter().clearItem();
				clearPending = false;					
			}
			
			if (response != null) {
				// The visitor entry is added before the ranked list, with the first page only.
				if (firstPage && response.getRankVisiterInfo() != null) {
					getAdapter().addItem(response.getRankVisiterInfo());
				}
				
				LooseListResponse<GiftIndexInfo> looseList = response.getGiftIndices();
				if (looseList != null) {
					List<GiftIndexInfo> list = looseList.getList();
					if (!CollectionUtils.isEmpty(list)) {
						getAdapter().addItem(list);
					}
					// Cursor and hasMore change only when the response carries a gift list;
					// otherwise the previous values stay.
					setNextCursorId(looseList.getNextCursorId());
					setNeedLoadMore(looseList.getHasMore());
				}
			}
			
			// Notifies through the fragment's shared adapter; getGiftAdapter also resets whichever
			// holder is active, copying its cursor and hasMore to the fragment.
			fragment.getGiftAdapter().notifyDataSetChanged();
			
			fragment.pullRefreshListView.onRefreshComplete();
			fragment.pullRefreshListView.showLoadMoreView(isNeedLoadMore());
		}
		
		protected void setClearPending(boolean clear) {
			clearPending = clear;
		}
		
		@Override
		public void onRequestFinished() {
			toggleLoading();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
	}
}
