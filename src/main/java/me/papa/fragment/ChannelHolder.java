/*
 * Holds the feed list for one tab of a channel detail screen, either the newest or the hottest
 * posts for a tag, and loads pages of it into its adapter. constructAndPerformRequest stops when
 * the fragment is detached, a request is already running or there is no network. Otherwise it
 * reuses or builds a ChannelFeedRequest whose path carries the cursor, the count and the
 * URL-encoded tag. ChannelFeedCallbacks fills the adapter, records the next cursor and the
 * has-more flag, and updates the fragment's footer and loading display. loadNextPlayPost keeps
 * requesting pages until 100 items are held or nothing more exists, then calls the
 * LoadPostListener.
 */
package me.papa.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.ChannelDetailAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.ChannelFeedRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.ChannelFeedListResponse;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;

public class ChannelHolder {

	public static final int VIEW_NEW = 0;
	public static final int VIEW_HOT = 1;

	private ChannelDetailAdapter adapter;
	private ChannelFeedCallbacks callbacks;
	private ChannelFeedRequest feedRequest;
	private String nextCursorId = null;
	private boolean needLoadMore = true;
	private boolean loading;
	private boolean loadingNextPost;
	private ChannelDetailFragment fragment;
	private LoadPostListener loadPostListener;

	private String tag;

	private int viewType;

	public ChannelHolder(Context context, ChannelDetailFragment fragment, int viewType, String tag) {
		this.fragment = fragment;
		this.viewType = viewType;
		this.tag = tag;
		adapter = new ChannelDetailAdapter(context, fragment, this.tag);
	}

	/**
	 * Removes only the first post whose id matches, so the pinned top feed is not listed twice; an
	 * empty id leaves the list untouched. The list is changed in place and also returned.
	 */
	private List<FeedInfo> removeFeedById(List<FeedInfo> infos, String id) {
		if (!TextUtils.isEmpty(id)) {
			int index = -1;
			boolean found = false;
			for (FeedInfo info : infos) {
				index++;
				if (info != null && info.getPost() != null && StringUtils.equals(info.getPost().getId(), id)) {
					found = true;
					break;
				}
			}
			if (found && index >= 0 && infos.size() > index) {
				infos.remove(index);
			}
		}
		return infos;
	}

	public void reset() {
		// The list counts as empty at one item or fewer when isBackgroundHasGotoPage is true, and
		// at zero items otherwise. Only then, and only if more can load, does a refreshing request
		// start.
		if (fragment.isBackgroundHasGotoPage() ? adapter.getCount() <= 1 : adapter.getCount() == 0) {
			if (isNeedLoadMore()) {
				constructAndPerformRequest(true, true);
			}
		}
		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(isNeedLoadMore());
		if (getAdapter().getCount() > 0) {
			fragment.initFooter(isNeedLoadMore() ? 2 : 90);
			fragment.showListLoading(isNeedLoadMore());
		} else {
			if (isNeedLoadMore()) {
				fragment.initFooter(1);
				fragment.showListLoading(false);
			} else {
				fragment.initFooter(4);
				fragment.showListLoading(false);
			}
		}
	}

	private ChannelFeedRequest createFeedRequest(AbstractStreamingApiCallbacks<ChannelFeedListResponse> callbacks) {
		// Requests that chain pages get a fresh generated id each time; other requests use a fixed
		// id for the hot or new tab.
		return new ChannelFeedRequest(fragment, loadingNextPost ? ViewUtils.generateViewId()
				: (viewType == VIEW_HOT ? R.id.request_id_daily_spank_hot : R.id.request_id_daily_spank_new), callbacks) {

			private String buildTagQuery() {
				String encoded = null;
				try {
					encoded = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return "&tag=" + encoded;
			}

			@Override
			protected String getFeedPath() {
				return viewType == VIEW_HOT ? "timeline/tag/hot" : "timeline/tag/new";
			}

			@Override
			protected String getApiPath() {
				// For the hot tab this gives "timeline/tag/hot", then the cursor query, the count
				// query and "&tag=" with the encoded tag.
				return String.format("%s%s%s%s", getFeedPath(), getCursorQuery(), getCountQuery(), buildTagQuery());
			}
		};
	}

	/**
	 * Flips the flag. It is called once when a request starts and once when it finishes, so the
	 * pair returns it to false; a request that never finishes would block any further ones.
	 */
	protected void toggleLoading() {
		if (!loading) {
			loading = true;
		} else {
			loading = false;
		}
	}

	public void constructAndPerformRequest(boolean refreshing, boolean needNotify) {
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
		} else if (loading) {
			Log.d(fragment.getSimpleName(), "Is loading already set, not performing request");
		} else if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
		} else {
			if (callbacks == null) {
				callbacks = new ChannelFeedCallbacks();
			}
			// While chaining pages, each call builds a new request with its own id; otherwise the
			// first request is reused.
			if (feedRequest == null || loadingNextPost) {
				feedRequest = createFeedRequest(callbacks);
			}
			// The refreshing flag goes to the request's clear-on-add and cache settings and to the
			// callbacks, which empty the adapter in onSuccess2.
			feedRequest.setClearOnAdd(refreshing);
			feedRequest.setNeedCache(refreshing);
			callbacks.setRefreshing(refreshing);
			callbacks.setNeedNotify(needNotify);
			feedRequest.perform();
		}
	}

	public ChannelDetailAdapter getAdapter() {
		return adapter;
	}

	private class ChannelFeedCallbacks extends AbstractStreamingApiCallbacks<ChannelFeedListResponse> {


		protected boolean refreshing;
		private boolean needNotify = true;

		public void setNeedNotify(boolean needNotify) {
			this.needNotify = needNotify;
		}

		@Override
		protected void onResponse(ApiResponse<ChannelFeedListResponse> response) {
			if (needNotify) {
				ResponseMessage.show(AppContext.getContext(), response);
				getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		protected void onSuccess2(ChannelFeedListResponse response) {
			String topId = null;
			// On a refresh the adapter is emptied, and the top feed, if present, is marked as
			// channel top, stored in FeedStore and added first. Its id is kept so the same post
			// can be dropped from the page.
			if (refreshing) {
				getAdapter().clearItem();
				if (response.getTopFeed() != null && response.getTopFeed().getPost() != null) {
					response.getTopFeed().getPost().setChannelTop(true);
					FeedStore.getInstance().put(response.getTopFeed());
					topId = response.getTopFeed().getPost().getId();// 为了过滤用
					getAdapter().addItem(response.getTopFeed());
				}

			}
			if (response != null) {
				LooseListResponse<FeedInfo> subResponse = response.getLooseListResponse();
				if (subResponse != null) {
					List<FeedInfo> infos = subResponse.getList();
					if (!CollectionUtils.isEmpty(infos)) {
						getAdapter().addItem(removeFeedById(infos, topId));
					}
					setNextCursorId(subResponse.getNextCursorId());
					setNeedLoadMore(subResponse.getHasMore());
				}
			}
			if (getAdapter().getCount() > 0) {
				fragment.setContainData(true);
			}
			// Cleared so that later paging responses on these same callbacks do not empty the
			// list.
			refreshing = false;
			if (needNotify) {
				fragment.getChannelAdapter().notifyDataSetChanged();
				fragment.showListLoading(isNeedLoadMore());
				if (getAdapter().getCount() > 0) {
					fragment.initFooter(isNeedLoadMore() ? 2 : 90);
				} else {
					if (isNeedLoadMore()) {
						fragment.initFooter(1);
						fragment.showListLoading(false);
					} else {
						fragment.initFooter(4);
					}
				}
				fragment.setItemCountPerPage(20);
				if (loadingNextPost) {
					// Chaining stops at 100 or more items, or when the server reports nothing
					// more. For example, with 80 items and more available, another page is
					// requested with refreshing set to false.
					if (100 - getAdapter().getCount() <= 0 || !needLoadMore) {
						if (loadPostListener != null) {
							loadPostListener.onFinish();
						}
						loadingNextPost = false;
					} else {
						constructAndPerformRequest(false, true);
					}
				}
			}
		}

		protected void setRefreshing(boolean refreshing) {
			this.refreshing = refreshing;
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			fragment.setListRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
	}

	public boolean isNeedLoadMore() {
		return needLoadMore;
	}

	public void setNeedLoadMore(boolean needLoadMore) {
		this.needLoadMore = needLoadMore;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}

	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}

	public void loadNextPlayPost() {
		// With 100 or more items and a listener set, it finishes at once; otherwise it turns on
		// chaining and requests the next page.
		if (100 - getAdapter().getCount() <= 0 && loadPostListener != null) {
			loadPostListener.onFinish();
		} else {
			loadingNextPost = true;
			constructAndPerformRequest(false, true);
		}
	}

	public void setLoadPostListener(LoadPostListener listener) {
		this.loadPostListener = listener;
	}

	public interface LoadPostListener {
		public void onFinish();
	}
}
