/*
 * Shows the logged-in user's own albums in a pull-to-refresh list, with an extra AlbumInfo flagged
 * by setCreate(true) placed at the head of the first page as a create entry. A valid disk cache is
 * rendered first, and then a clearing network request always follows. Results arrive through
 * CreatedAlbumCallbacks, which either replaces or appends adapter rows depending on the
 * clearExisting flag set just before each request. The request and callbacks are built lazily once
 * and reused for every later load. On each resume, one-shot flags in Variables that are set
 * elsewhere trigger a local row removal, a full reload, or both.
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
import me.papa.adapter.AlbumAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.album.FetchAlbumListRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.AlbumInfo;
import me.papa.model.DiskCache;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class AlbumCreatedFragment extends BaseListFragment {

	private AlbumAdapter adapter;
	private FetchAlbumListRequest request;
	private CreatedAlbumCallbacks callbacks;

	private String userId;

	/**
	 * The anonymous request resolves its cache file from getCacheFilename() only on first use and
	 * keeps it, so the file stays fixed for the life of this request object.
	 */
	private FetchAlbumListRequest createRequest(CreatedAlbumCallbacks callbacks) {
		return new FetchAlbumListRequest(this, callbacks) {

			private File cacheFile;

			@Override
			public File cacheResponseFile() {
				if (cacheFile == null) {
					cacheFile = new File(AppContext.getCacheDir(), AlbumCreatedFragment.this.getCacheFilename());
				}
				return cacheFile;
			}

		};
	}

	/**
	 * Each flag in Variables is reset before it is acted on, so a later resume does not repeat the
	 * work. An update or a creation reloads the first page with clearing. A creation also scrolls
	 * to the top. A deletion is applied to the adapter locally without a reload. If the deleted
	 * album was favored, the favored list's flag is raised so that list reloads too.
	 */
	private void applyPendingUpdates() {
		boolean needScroll = false;
		if (Variables.isAlbumUpdated()) {
			Variables.setAlbumUpdated(false);
			needScroll = true;
		}
		if (Variables.isAlbumCreated()) {
			Variables.setAlbumCreated(false);
			scrollToTop();
			needScroll = true;
		}
		int deletedPosition = Variables.getCreatedAlbumDeleteIndex();
		if (deletedPosition >= 0) {
			Variables.setCreatedAlbumDeleteIndex(-1);
			AlbumInfo info = getCreatedAdapter().removeListItem(deletedPosition);
			if (info.getFavored()) {
				Variables.setAlbumFavorUpdated(true);
			}
			getCreatedAdapter().notifyDataSetChanged();
		}
		if (needScroll) {
			constructAndPerformRequest(true, true);
		}
	}

	/**
	 * The adapter is built lazily and starts in create mode, so it shows the create entry.
	 */
	protected AlbumAdapter getCreatedAdapter() {
		if (adapter == null) {
			adapter = new AlbumAdapter(getActivity(), this);
			adapter.setCanCreate(true);
		}
		return adapter;
	}

	@Override
	protected void onCacheLoaded(DiskCache diskCache) {
		// The create entry is prepended to the cached albums, so the cached first page looks like
		// the one onSuccess2 builds for a clearing load.
		if (isCacheValid(diskCache)) {
			LooseListResponse<AlbumInfo> list = diskCache.getResponse().getLooseListResponse();
			List<AlbumInfo> albumList = list.getList();
			AlbumInfo album = new AlbumInfo();
			album.setCreate(true);
			albumList.add(0, album);
			getCreatedAdapter().setCanCreate(true);
			getCreatedAdapter().addItem(albumList);
			setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
			setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
			setRequestTimeStamp(diskCache.getResponse().getTimestamp());
			getCreatedAdapter().notifyDataSetChanged();
			onCacheApplied();
			listView.showLoadMoreView(isNeedLoadMore());
		}
		// This runs whether or not the cache was valid. Because clearExisting is true, the fresh
		// first page replaces any cached rows.
		constructAndPerformRequest(true, false);
	}

	@Override
	protected BaseListResponse<AlbumInfo> loadCachedResponse() {
		// Returns null when the fragment is detached, when the user is logged out (the file name
		// is null), or when no cache file exists.
		String cacheFile = getCacheFilename();
		if (getActivity() != null && !TextUtils.isEmpty(cacheFile)) {
			File file = new File(AppContext.getCacheDir(), getCacheFilename());
			if (file != null && file.exists()) {
				return AlbumInfo.loadSerializedList(file, getSimpleName());
			}
		}
		return null;
	}

	@Override
	protected void constructAndPerformRequest(boolean clearExisting, boolean write) {
		// The guards run in order: detached, a request already in flight, then no network. In the
		// no-network case the user gets a toast and the pull state is reset. Only after all three
		// pass is the shared request reused.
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
				callbacks = new CreatedAlbumCallbacks();
			}
			if (request == null) {
				request = createRequest(callbacks);
			}
			// clearExisting sets three things: the request clears on add, the response is cached
			// only for first-page loads, and the callbacks clear the adapter. The write argument
			// is not used here.
			request.setClearOnAdd(clearExisting);
			request.setNeedCache(clearExisting);
			callbacks.setClearExisting(clearExisting);
			request.perform(userId);
		}
	}

	/**
	 * One instance serves every request. clearExisting is set per request and reset after a
	 * clearing success.
	 */
	private class CreatedAlbumCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>> {

		protected boolean clearExisting;

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<AlbumInfo>> response) {
			ResponseMessage.show(response);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(BaseListResponse<AlbumInfo> response) {
			boolean hasResult = true;
			if (clearExisting) {
				getCreatedAdapter().clearItem();
				getCreatedAdapter().setCanCreate(true);
				clearExisting = false;
			} else {
				getCreatedAdapter().setCanCreate(false);
			}
			if (response != null) {
				LooseListResponse<AlbumInfo> list = response.getLooseListResponse();
				if (list != null) {
					List<AlbumInfo> questionList = list.getList();
					if (!CollectionUtils.isEmpty(questionList)) {
						if (getCreatedAdapter().isCanCreate()) {
							AlbumInfo album = new AlbumInfo();
							album.setCreate(true);
							questionList.add(0, album);
						}
						getCreatedAdapter().addItem(questionList);
					} else {
						hasResult = false;
					}
					// The cursor and hasMore are updated even when the page is empty. They are
					// left unchanged when the loose list itself is null.
					setNextCursorId(list.getNextCursorId());
					setNeedLoadMore(list.getHasMore());
				} else {
					hasResult = false;
				}
			} else {
				hasResult = false;
			}
			// Only a clearing load with no albums gets here with create mode on. It then shows the
			// create row plus filler rows. An empty paging load adds nothing.
			if (!hasResult && getCreatedAdapter().isCanCreate()) {
				getCreatedAdapter().addCreateItem();
				getCreatedAdapter().buildEmptyRows();
			}
			updateEmptyView();
			getCreatedAdapter().notifyDataSetChanged();
			listView.showLoadMoreView(isNeedLoadMore());
		}

		protected void setClearExisting(boolean clearExisting) {
			this.clearExisting = clearExisting;
		}

		@Override
		public void onRequestFinished() {
			// onRequestStart and onRequestFinished each toggle loading, so they must pair. The
			// flag is what blocks overlapping requests in constructAndPerformRequest.
			toggleLoading();
			listView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getCreatedAdapter();
	}

	@Override
	protected String getCacheFilename() {
		// Each user gets a separate cache file. Null when logged out, which makes loadCachedResponse
		// skip the disk cache.
		if (AuthHelper.getInstance().isLogined()) {
			return "created_albums_" + AuthHelper.getInstance().getUserId() + ".json";
		}
		return null;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_no_actionbar_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserInfo user = AuthHelper.getInstance().getCurrentUser();
		if (user != null) {
			// userId stays null when there is no current user, and it is passed to perform as is.
			userId = user.getId();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResource(), container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		noResultView = (TextView) view.findViewById(R.id.no_result);
		// The list and empty views are assigned before super.onCreateView runs.
		super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		applyPendingUpdates();
	}

}
