/*
 * Shows a list of recommended channel items with pull-to-refresh disabled, filled first from a
 * JSON cache file and then from the network. onCacheLoaded fills the adapter from a valid cached
 * response and then always asks for a fresh first page. ResourceCallbacks applies each network
 * result to the shared adapter, the cursor and the load-more flag. Tag info from each response is
 * merged into one map keyed by tag and passed with every batch of items to the adapter. The
 * request, its callbacks and the adapter are each built once and reused.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.RecommendResourceAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.RecommendResourceRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.ChannelItemInfo;
import me.papa.model.DiskCacheResult;
import me.papa.model.response.LooseListResponse;
import me.papa.model.StagInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class RecommendResourceFragment extends BaseListFragment {
	/**
	 * The request's cache file and loadCachedResponse both use this name, so writing and reading
	 * resolve to one file in the app cache directory.
	 */
	public static final String CACHED_FILENAME = "recommend_resource.json";
	private ResourceCallbacks callbacks;
	/**
	 * Maps each tag key to its tag info and is filled from both cached and network responses;
	 * entries are added or overwritten but never removed in this class.
	 */
	private HashMap<String, StagInfo> stags;
	private RecommendResourceAdapter adapter;
	private RecommendResourceRequest request;

	/**
	 * The anonymous subclass builds its cache File on first use and keeps it for later calls.
	 */
	private RecommendResourceRequest createRequest(
			AbstractStreamingApiCallbacks<BaseListResponse<ChannelItemInfo>> callbacks) {
		RecommendResourceRequest request = new RecommendResourceRequest(this,
				getLoaderManager(), loaderId, callbacks) {
			private File cacheFile;

			@Override
			public File cacheResponseFile() {
				if (null == cacheFile) {
					cacheFile = new File(getContext().getCacheDir(),
							RecommendResourceFragment.this.getCacheFilename());
				}
				return cacheFile;
			}
		};
		return request;
	}

	/**
	 * False for a null response, a null inner list response, or an empty list.
	 */
	private boolean hasItems(BaseListResponse<ChannelItemInfo> response) {
		return null != response
				&& null != response.getLooseListResponse()
				&& !CollectionUtils.isEmpty(response.getLooseListResponse()
						.getList());
	}

	private ResourceCallbacks createCallbacks() {
		return new ResourceCallbacks();
	}

	private class ResourceCallbacks extends
			AbstractStreamingApiCallbacks<BaseListResponse<ChannelItemInfo>> {

		/**
		 * Set by constructAndPerformRequest and reset to false after the first clear, so only the
		 * first success after a refresh empties the adapter.
		 */
		protected boolean clearExisting;

		protected ResourceCallbacks() {
		}

		@Override
		protected void onResponse(
				ApiResponse<BaseListResponse<ChannelItemInfo>> response) {
			super.onResponse(response);
			ResponseMessage.show(AppContext.getContext(), response);
			getAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(BaseListResponse<ChannelItemInfo> response) {
			if (isClearExisting()) {
				getAdapter().clearItem();
				clearExisting = false;
			}

			// With no items, the cursor becomes null and load-more is turned off, so an empty page
			// ends paging.
			if (hasItems(response)) {
				LooseListResponse<StagInfo> stags = response.getStags();
				if (RecommendResourceFragment.this.stags == null) {
					RecommendResourceFragment.this.stags = new HashMap<String, StagInfo>();
				}
				if (stags != null
						&& !CollectionUtils.isEmpty(stags.getList())) {
					for (StagInfo stag : stags.getList()) {
						// A later tag with the same key replaces the earlier entry.
						RecommendResourceFragment.this.stags.put(stag.getTag(), stag);
					}
				}
				getAdapter().add(response.getLooseListResponse().getList(),
						RecommendResourceFragment.this.stags);
				setNextCursorId(response.getLooseListResponse()
						.getNextCursorId());
				setNeedLoadMore(response.getLooseListResponse().getHasMore());
			} else {
				setNextCursorId(null);
				setNeedLoadMore(false);
			}
			// The empty view, list refresh and load-more view are updated on both branches before
			// onDataReady is signalled.
			updateEmptyView();
			getAdapter().notifyDataSetChanged();
			listView.showLoadMoreView(isNeedLoadMore());
			onDataReady();
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			listView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

		protected void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
		}

		protected boolean isClearExisting() {
			return clearExisting;
		}
	}

	/**
	 * Cached items are shown first, and a first-page network request always follows, whether or
	 * not the cache was valid. Because that request passes true, its response clears the cached
	 * items before adding its own.
	 */
	@Override
	protected void onCacheLoaded(DiskCacheResult result) {
		if (isValidCache(result)) {
			if (null == stags) {
				stags = new HashMap<String, StagInfo>();
			}
			LooseListResponse<StagInfo> stags = result.getBaseListResponse()
					.getStags();
			if (null != stags
					&& !CollectionUtils.isEmpty(stags.getList())) {
				for (StagInfo stag : stags.getList()) {
					this.stags.put(stag.getTag(), stag);
				}
			}
			getAdapter().add(
					result.getBaseListResponse().getLooseListResponse()
							.getList(), this.stags);
			setNextCursorId(result.getBaseListResponse()
					.getLooseListResponse().getNextCursorId());
			setNeedLoadMore(result.getBaseListResponse()
					.getLooseListResponse().getHasMore());
			getAdapter().notifyDataSetChanged();
			listView.showLoadMoreView(isNeedLoadMore());
			onCacheApplied();
		}
		constructAndPerformRequest(true);
	}

	/**
	 * Unlike the holders, the network check comes before the loading check. Offline, the header
	 * spinner and load-more view are hidden and a toast shows even while a request is running.
	 */
	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd) {
		if (getActivity() == null) {
			Log.d("RecommendResourceFragment", "Fragment not attached to Activity");
		} else if (!NetworkUtil.hasConnection()) {
			if (listView != null) {
				listView.hideHeaderLoading();
				listView.showLoadMoreView(false);
			}
			Toaster.toastLong(R.string.error_network_unkown);
		} else if (loading) {
			Log.d("RecommendResourceFragment", "Is loading already set, not performing request");
		} else {
			if (null == callbacks) {
				callbacks = createCallbacks();
			}
			if (null == request) {
				request = createRequest(callbacks);
			}
			request.setClearOnAdd(clearOnAdd);
			// Caching is requested only for first-page fetches, where clearOnAdd is true.
			request.setNeedCache(clearOnAdd);
			callbacks.setClearExisting(clearOnAdd);
			request.perform();
		}
	}

	/**
	 * Returns null when the fragment is detached or no cache file exists; otherwise the file is
	 * parsed by ChannelItemInfo.loadSerializedList.
	 */
	@Override
	protected BaseListResponse<ChannelItemInfo> loadCachedResponse() {
		BaseListResponse<ChannelItemInfo> cachedResponse = null;
		if (getActivity() != null) {
			File cacheFile = new File(AppContext.getContext().getCacheDir(),
					getCacheFilename());
			if (null != cacheFile && cacheFile.exists()) {
				cachedResponse = ChannelItemInfo.loadSerializedList(cacheFile);
			}
		}
		return cachedResponse;
	}

	/**
	 * Returns the lazily built adapter, so the base class and the callbacks share one instance.
	 */
	@Override
	protected AbstractAdapter createAdapter() {
		return getAdapter();
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getContext().getResources()
						.getString(R.string.papa_hot);
			}
		};
	}

	@Override
	public String getCacheFilename() {
		return CACHED_FILENAME;
	}

	/**
	 * Built on the first call, with the current activity as context.
	 */
	protected RecommendResourceAdapter getAdapter() {
		if (adapter == null) {
			adapter = new RecommendResourceAdapter(getActivity(), this);
		}
		return adapter;
	}

	/**
	 * The views are looked up, pull-to-refresh is disabled and its header is hidden, all before
	 * super.onCreateView runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_normal_list, container,
				false);
		noResultView = (TextView) v.findViewById(R.id.no_result);
		listView = (PullToRefreshListView) v.findViewById(R.id.list);
		listView.setMode(PullToRefreshBase.Mode.DISABLED);
		if (listView.getHeaderLayout() != null) {
			listView.getHeaderLayout().hideAllViews();
		}
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}
	
}
