/*
 * Loads the hot discoveries of one channel tag into its own discovery adapter and keeps the paging
 * state for that list. constructAndPerformRequest checks that the fragment is attached, that no
 * load is running and that the network is up. It then reuses one lazily created callback and
 * request, passing them the clear and notify flags. On success the callback fills the adapter,
 * stores the next cursor and has-more flag, and, when asked, refreshes the fragment's list and
 * footer. reset copies that paging state into the fragment and starts a head load while the list
 * is still empty.
 */
package me.papa.channel.fragment;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.R;
import me.papa.adapter.DiscoveryAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ChannelHotRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.DiscoveryInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ChannelHotHolder {

	/**
	 * Flipped by the request's start and finish callbacks; while true, new requests are dropped.
	 */
	private boolean loading;

	private ChannelDetailFragment fragment;

	private DiscoveryAdapter adapter;

	private ChannelHotRequest request;

	private HotCallback callback;

	/**
	 * Starts true so the first reset can trigger a load; afterwards it follows the server's
	 * has-more flag.
	 */
	private boolean needLoadMore = true;

	private String nextCursorId = null;

	private String tag;

	private class HotCallback extends AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> {
		private boolean clearOnAdd;

		private boolean needNotify = true;

		@Override
		protected void onError(ApiResponse<BaseListResponse<DiscoveryInfo>> apiResponse) {
			ResponseMessage.show(apiResponse);
		}

		@Override
		protected void onSuccess(BaseListResponse<DiscoveryInfo> response) {
			// A head refresh empties the adapter only once new data has arrived, so the old list
			// stays visible while loading.
			if (clearOnAdd) {
				getAdapter().clearItem();
			}

			if (response != null) {
				LooseListResponse<DiscoveryInfo> looseListResponse = response.getLooseListResponse();
				if (looseListResponse != null) {
					List<DiscoveryInfo> discoveries = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(discoveries)) {
						// Items pass through filterList, which returns the list as given.
						getAdapter().addItem(filterList(discoveries, null));
					}

					// The cursor and has-more flag are kept on the holder and copied into the
					// fragment by reset.
					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}
				
			}
			
			if (getAdapter().getCount() > 0) {
				fragment.setContainData(true);
			}

			// Cleared after one use so a following page load appends instead of replacing.
			clearOnAdd = false;

			// With needNotify false the data is stored silently, leaving the fragment's list and
			// footer untouched.
			if (needNotify) {
				fragment.getAdapter().notifyDataSetChanged();
				fragment.getListView().showLoadMoreView(isNeedLoadMore());

				if (getAdapter().getCount() > 0) {
					// The footer state depends on two things: whether the adapter holds items and
					// whether more pages remain. With no items and more to load, the load-more
					// view is hidden.
					fragment.updateFooter(isNeedLoadMore() ? 2 : 90);
				} else {
					if (isNeedLoadMore()) {
						fragment.updateFooter(1);
						fragment.getListView().showLoadMoreView(false);
					} else {
						fragment.updateFooter(4);
					}
				}
				// The page size is set back to 20 after each notified load.
				fragment.setItemCountPerPage(20);
			}
		}

		@Override
		public void onRequestFinished() {
			// Start and finish each flip the flag rather than set it, so they must arrive in pairs
			// for the flag to end up false.
			toggleLoading();
			fragment.getListView().onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

		public void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}

		public void setNeedNotify(boolean needNotify) {
			this.needNotify = needNotify;
		}

	}

	private ChannelHotRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callback) {
		// The subclass appends the URL-encoded tag after count and cursor; with a page size of 20,
		// tag music and no cursor this gives "timeline/tag/hot_new?count=20&tag=music".
		return new ChannelHotRequest(fragment, R.id.request_id_channel_hot, callback) {

			private String getTagSuffix() {
				String tagUrl = null;
				try {
					tagUrl = URLEncoder.encode(tag, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				return "&tag=" + tagUrl;
			}

			@Override
			protected DiscoveryInfo processInfo(DiscoveryInfo discoveryInfo) {
				// Each post in the result is marked with this tag as referrer, the type "tag" and
				// the discovery's top flag before the list is built.
				if (discoveryInfo.isPostType()) {
					discoveryInfo.getPost().setRefer(tag);
					discoveryInfo.getPost().setType("tag");
					discoveryInfo.getPost().setChannelTop(discoveryInfo.isTop());
				}
				return super.processInfo(discoveryInfo);
			}

			@Override
			protected String getUrlPath() {
				String baseUrl = "timeline/tag/hot_new";
				return String.format("%s%s%s%s", baseUrl, getCountQuery(), getCursorQuery(), getTagSuffix());
			}
		};
	}

	public ChannelHotHolder(Context context, ChannelDetailFragment fragment, String tag) {
		this.fragment = fragment;
		this.tag = tag;

		adapter = new DiscoveryAdapter(context, fragment);
	}

	private List<DiscoveryInfo> filterList(List<DiscoveryInfo> list, String tag) {
		return list;
	}

	private void toggleLoading() {
		if (loading) {
			loading = false;
		} else {
			loading = true;
		}
	}

	public void constructAndPerformRequest(boolean clearHead, boolean needNotify) {
		// The guards run in order: a detached fragment, then a load already running, then a
		// missing connection, which also shows a toast and resets the list view.
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
			return;
		}

		if (loading) {
			Log.d(fragment.getSimpleName(), "Is loading already set, not performing request");
			return;
		} else if (!NetworkUtil.checkConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);

			if (fragment.getListView() != null) {
				fragment.getListView().reset();
			}

			return;
		}

		if (callback == null) {
			callback = new HotCallback();
		}

		if (request == null) {
			request = createRequest(callback);
		}

		// Replacing the list and requesting a cache are both tied to head refreshes; page loads
		// append and skip the cache request.
		request.setClearOnAdd(clearHead);
		request.setNeedCache(clearHead);
		callback.setClearOnAdd(clearHead);
		callback.setNeedNotify(needNotify);

		request.perform();
	}

	public DiscoveryAdapter getAdapter() {
		return adapter;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}

	public boolean isNeedLoadMore() {
		return needLoadMore;
	}

	public void reset() {
		int validItemCount = 0;
		// When the fragment has a goto page, an adapter holding one item still counts as empty and
		// triggers a head load.
		if (fragment.hasGotoPage()) {
			validItemCount = 1;
		}

		if (getAdapter().getCount() <= validItemCount && needLoadMore) {
			constructAndPerformRequest(true, true);
		}

		// The fragment's paging state is overwritten with this holder's, so further page loads
		// continue from this list's cursor.
		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(isNeedLoadMore());

		// Same footer choice as after a load, but the load-more view is also set explicitly in
		// every branch.
		if (getAdapter().getCount() > 0) {
			fragment.updateFooter(isNeedLoadMore() ? 2 : 90);
			fragment.getListView().showLoadMoreView(needLoadMore);
		} else {
			if (needLoadMore) {
				fragment.updateFooter(1);
				fragment.getListView().showLoadMoreView(false);
			} else {
				fragment.updateFooter(4);
				fragment.getListView().showLoadMoreView(false);
			}
		}
	}

	public void setNeedLoadMore(boolean needLoadMore) {
		this.needLoadMore = needLoadMore;
	}

	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}
}
