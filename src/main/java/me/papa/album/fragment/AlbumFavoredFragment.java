/*
 * Shows albums the user has favored, using the same fetch request class pointed at
 * "album/favor/list" and a per-user cache file. Cached data is rendered first, then a clearing
 * network load replaces it. FavoredAlbumCallbacks applies each result, clearing first when the
 * load was a refresh. No create entry is ever inserted, so an empty result shows the empty text.
 * On resume, a deletion index in Variables removes a row locally, and a favor-updated flag (which
 * AlbumCreatedFragment sets when it deletes a favored album) scrolls to the top and reloads.
 */
package me.papa.album.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.AlbumFavoredAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.album.FetchAlbumListRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.AlbumInfo;
import me.papa.model.DiskCache;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class AlbumFavoredFragment extends BaseListFragment {

	private AlbumFavoredAdapter adapter;
	private FetchAlbumListRequest request;
	private FavoredAlbumCallbacks callbacks;

	/**
	 * Besides the lazily fixed cache file, getBasePath is overridden so this request hits the
	 * favored-list path instead of the default one.
	 */
	private FetchAlbumListRequest createRequest(FavoredAlbumCallbacks callbacks) {
		return new FetchAlbumListRequest(this, callbacks) {
			private File cacheFile;

			@Override
			public File cacheResponseFile() {
				if (cacheFile == null) {
					cacheFile = new File(AppContext.getCacheDir(), AlbumFavoredFragment.this.getCacheFilename());
				}
				return cacheFile;
			}

			@Override
			protected String getBasePath() {
				return "album/favor/list";
			}
		};
	}

	/**
	 * The local deletion in onUpdate runs on every resume and before any reload. The refresh
	 * happens only when the favor-updated flag was set.
	 */
	private void applyPendingUpdates() {
		boolean needScroll = false;
		if (Variables.isAlbumFavorUpdated()) {
			Variables.setAlbumFavorUpdated(false);
			needScroll = true;
		}
		onUpdate();
		if (needScroll) {
			onRefresh();
		}
	}

	@Override
	protected void onCacheLoaded(DiskCache diskCache) {
		if (isCacheValid(diskCache)) {
			LooseListResponse<AlbumInfo> list = diskCache.getResponse().getLooseListResponse();
			getFavoredAdapter().addItem(list.getList());
			setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
			setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
			setRequestTimeStamp(diskCache.getResponse().getTimestamp());
			getFavoredAdapter().notifyDataSetChanged();
			onCacheApplied();
			listView.showLoadMoreView(isNeedLoadMore());
		}
		// This runs even without a valid cache, and it clears whatever the cache showed.
		constructAndPerformRequest(true, false);
	}

	@Override
	protected BaseListResponse<AlbumInfo> loadCachedResponse() {
		String cacheFile = getCacheFilename();
		if (getActivity() != null && !TextUtils.isEmpty(cacheFile)) {
			File file = new File(AppContext.getCacheDir(), getCacheFilename());
			if (file != null && file.exists()) {
				return AlbumInfo.loadSerializedList(file, getSimpleName());
			}
		}
		return null;
	}

	/**
	 * It follows the same guard order and shared request/callback reuse as the created list, but
	 * perform is called without a user id.
	 */
	@Override
	protected void constructAndPerformRequest(boolean clearExisting, boolean write) {
		if (getActivity() == null) {
			Log.d(this.getSimpleName(), "Fragment not attached to Activity");
		} else if (loading) {
			Log.d(this.getSimpleName(), "Is loading already set, not performing request");
		} else if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);
			if (listView != null) {
				listView.reset();
			}
		} else {

			if (callbacks == null) {
				callbacks = new FavoredAlbumCallbacks();
			}
			if (request == null) {
				request = createRequest(callbacks);
			}
			request.setClearOnAdd(clearExisting);
			request.setNeedCache(clearExisting);
			callbacks.setClearExisting(clearExisting);
			request.perform();
		}
	}

	@Override
	protected int getEmptyTextResource() {
		return R.string.empty_favored_album;
	}

	protected AlbumFavoredAdapter getFavoredAdapter() {
		if (adapter == null) {
			adapter = new AlbumFavoredAdapter(getActivity(), this);
		}
		return adapter;
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getFavoredAdapter();
	}

	@Override
	protected String getCacheFilename() {
		if (AuthHelper.getInstance().isLogined()) {
			return "favored_albums_" + AuthHelper.getInstance().getUserId() + ".json";
		}
		return null;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_no_actionbar_list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		noResultView = (TextView) view.findViewById(R.id.no_result);
		super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	/**
	 * Scrolls to the top, then replaces the list with a fresh first page that is also cached. It
	 * is reached both from pull-to-refresh and from applyPendingUpdates.
	 */
	@Override
	public void onRefresh() {
		scrollToTop();
		constructAndPerformRequest(true, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		applyPendingUpdates();
	}

	@Override
	public void onUpdate() {
		// The index is consumed and reset to -1 before removal. The empty view is refreshed
		// because the removal may leave the list empty.
		int deletePosition = Variables.getFavoredAlbumDeleteIndex();
		if (deletePosition >= 0) {
			Variables.setFavoredAlbumDeleteIndex(-1);
			getFavoredAdapter().removeListItem(deletePosition);
			getFavoredAdapter().notifyDataSetChanged();
			updateEmptyView();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}

	private class FavoredAlbumCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>> {

		protected boolean clearExisting;

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<AlbumInfo>> response) {
			ResponseMessage.show(response);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(BaseListResponse<AlbumInfo> response) {
			// Unlike the created list, an empty or null result adds nothing. After a clearing load
			// that leaves the adapter empty, so updateEmptyView can show the empty_favored_album
			// text.
			if (clearExisting) {
				adapter.clearItem();
			}

			if (response != null) {
				LooseListResponse<AlbumInfo> list = response.getLooseListResponse();
				if (list != null) {
					List<AlbumInfo> questionList = list.getList();
					if (!CollectionUtils.isEmpty(questionList)) {
						adapter.addItem(questionList);
					}
					setNextCursorId(list.getNextCursorId());
					setNeedLoadMore(list.getHasMore());
				}
			}
			updateEmptyView();
			adapter.notifyDataSetChanged();
			getFavoredAdapter().notifyDataSetChanged();
			listView.showLoadMoreView(isNeedLoadMore());
		}

		protected void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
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
	}
}
