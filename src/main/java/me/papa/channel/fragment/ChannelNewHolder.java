/*
 * Loads the newest feed items for one channel tag into a two-per-row channel adapter and keeps the
 * paging state for that list. Requests go through a channel feed request subclass that appends the
 * encoded tag to the URL and marks posts with the tag. One callback and one request are created
 * lazily and reused. A request runs only when the fragment is attached, no load is running and the
 * network is up. On success the callback appends the items, stores the next cursor and has-more
 * flag, and updates the fragment's list and footer when notification is on; reset pushes that
 * state back into the fragment.
 */
package me.papa.channel.fragment;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.R;
import me.papa.adapter.ChannelNewAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ChannelFeedRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FeedInfo;
import me.papa.model.response.ChannelFeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ChannelNewHolder {

	/**
	 * Flipped by the request's start and finish callbacks; while true, new requests are dropped.
	 */
	private boolean loading;

	private ChannelDetailFragment fragment;

	private ChannelNewAdapter adapter;

	private ChannelFeedRequest request;

	private NewCallback callback;

	private boolean needLoadMore = true;

	private String nextCursorId = null;

	private String tag;

	private class NewCallback extends AbstractStreamingApiCallbacks<ChannelFeedListResponse> {
		protected boolean clearOnAdd;
		private boolean needNotify = true;

		@Override
		protected void onError(ApiResponse<ChannelFeedListResponse> response) {
			// The error is shown and the adapter refreshed only for notified loads; a silent load
			// fails without any message.
			if (needNotify) {
				ResponseMessage.show(response);

				getAdapter().notifyDataSetChanged();
			}
		}

		@Override
		protected void onSuccess(ChannelFeedListResponse response) {
			// A head refresh empties the adapter only once new data has arrived, so the old rows
			// stay visible while loading.
			if (clearOnAdd) {
				getAdapter().clearItem();
			}

			if (response != null) {
				LooseListResponse<FeedInfo> looseListResponse = response.getLooseListResponse();
				if (looseListResponse != null) {
					List<FeedInfo> feedInfos = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(feedInfos)) {
						// The batch goes to the adapter whole; the adapter tops up a half-filled
						// last row before packing the rest in pairs.
						getAdapter().addItem(feedInfos);
					}

					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}
			}

			if (getAdapter().getCount() > 0) {
				fragment.setContainData(true);
			}

			// Cleared after one use so a following page load appends instead of replacing.
			clearOnAdd = false;

			if (needNotify) {
				fragment.getAdapter().notifyDataSetChanged();

				fragment.getListView().showLoadMoreView(isNeedLoadMore());

				// The footer state depends on whether the adapter holds anything and whether more
				// pages remain; with nothing shown and more to load, the load-more view is hidden.
				if (getAdapter().getCount() > 0) {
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

		protected void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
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

		public void setNeedNotify(boolean needNotify) {
			this.needNotify = needNotify;
		}
	}

	private ChannelFeedRequest createRequest(AbstractStreamingApiCallbacks<ChannelFeedListResponse> callback) {
		// The encoded tag is appended after the base path's count and cursor queries, so a later
		// page with cursor abc and tag music ends in "?count=20&cursor=abc&tag=music".
		return new ChannelFeedRequest(fragment, R.id.request_id_daily_spank_new, callback) {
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
			protected FeedInfo processInfo(FeedInfo feedInfo) {
				// Posts are marked with this tag as referrer and the type "tag" before being
				// handed to the adapter.
				if (feedInfo.isPostType()) {
					feedInfo.getPost().setRefer(tag);
					feedInfo.getPost().setType("tag");
				}
				return super.processInfo(feedInfo);
			}

			@Override
			protected String getUrlPath() {
				return String.format("%s%s%s%s", getBasePath(), getCountQuery(), getCursorQuery(), getTagSuffix());
			}
		};
	}

	public ChannelNewHolder(Context context, ChannelDetailFragment fragment, String tag) {
		this.fragment = fragment;
		this.tag = tag;

		adapter = new ChannelNewAdapter(context, fragment, this.tag);
	}

	private void toggleLoading() {
		if (loading) {
			loading = false;
		} else {
			loading = true;
		}
	}

	public void constructAndPerformRequest(boolean clearOnAdd, boolean needNotify) {
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
			return;
		}

		// A running load blocks a new one; without a connection a toast is shown and the list view
		// is reset before returning.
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
			callback = new NewCallback();
		}

		if (request == null) {
			request = createRequest(callback);
		}

		// Replacing the list and requesting a cache are both tied to head refreshes; page loads
		// append and skip the cache request.
		request.setClearOnAdd(clearOnAdd);
		request.setNeedCache(clearOnAdd);
		callback.setClearOnAdd(clearOnAdd);
		callback.setNeedNotify(needNotify);

		request.perform();
	}

	public ChannelNewAdapter getAdapter() {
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
		// When the fragment has a goto page, an adapter count of one still counts as empty and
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
