/*
 * Loads and pages the profile timeline: an optional pinned top post followed by cursor-paged feed
 * items. A refresh first fetches the top post; TopPostCallback then starts the feed request after
 * either a success or an error, and filterFeed drops the pinned post so it is not listed twice.
 * Loading more sends only the feed request with the stored cursor. The cursor, the has-more flag,
 * the pinned id and the post count are shared by both callbacks and copied back to the
 * ProfileFragment together with a footer state code.
 */
package me.papa.profile.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.R;
import me.papa.adapter.ProfileTimelineAdapter;
import me.papa.adapter.TimelineAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.FetchProfileTopPostRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.FeedInfo;
import me.papa.model.ModeHolder;
import me.papa.model.PostInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

public class ProfileTimelineHolder {
	private String TAG = "ProfileTimelineHolder";
	// 是否需要下一次请求
	private boolean needLoadMore = true;
	private String nextCursorId = null;
	/**
	 * Flipped only by the feed request's start and finish, so it blocks new requests while a feed
	 * request runs but not during the top-post fetch.
	 */
	private boolean loading;
	private boolean postMode;

	private String pinnedPostId = null;// 置顶post ID

	private FetchProfileTopPostRequest topPostRequest;
	private FeedRequest feedRequest;

	private FeedListCallback feedCallback;

	private ProfileTimelineAdapter adapter;

	private ProfileFragment fragment;

	/**
	 * Read by getApiPath on every request, so setBasePath affects the next request even after the
	 * request object exists.
	 */
	private String basePath = "timeline/profile/postandlike";

	/**
	 * Reset to 0 when the top post arrives; incremented for the pinned post and for each post-type
	 * feed item.
	 */
	private int postCount;

	public ProfileTimelineHolder(Context context, ProfileFragment fragment) {
		this.fragment = fragment;
		this.adapter = new ProfileTimelineAdapter(context, fragment);
	}


	/**
	 * Built once and reused; its overrides read holder and fragment state each time a request is
	 * made.
	 */
	private FeedRequest createFeedRequest(AbstractStreamingApiCallbacks<FeedListResponse> callback) {
		return new FeedRequest(fragment, R.id.request_id_profile_feed, callback) {

			private File cacheFile = null;

			@Override
			protected String getApiPath() {
				return basePath;
			}

			@Override
			protected FeedInfo filterFeed(FeedInfo feed) {
				if (feed.getPost() != null
						&& StringUtils.equals(feed.getPost().getId(), pinnedPostId)) {
					// if pinned post and exist pinned, do not add
					return null;
				}
				// Only post-type items are counted, and they mark the adapter as having posts.
				if (feed.isPostType()) {
					increasePostCount();
					getAdapter().setHasPost(true);
				}
				return feed;
			}

			@Override
			protected final String getRequestPath() {
				// E.g. a cursor of "a b" is URL-encoded into "&cursor=a+b". The asc flag is read
				// from the fragment, not from the value given to setAsc.
				final String nextCursorId = getNextCursorIdString();
				final StringBuilder sb = new StringBuilder();
				sb.append(getApiPath()).append(getFeedCountString()).append(nextCursorId).append(fragment.getUserIdString())
						.append("&asc=" + fragment.getNeedReverse());
				return sb.toString();
			};

			@Override
			public File cacheResponseFile() {
				// Only the user's own profile gets a cache file, profile_timeline.json in the
				// cache directory, created once; for other profiles this returns null.
				if (fragment.isSelf() && (cacheFile == null || !cacheFile.getName().equals("profile_timeline.json"))) {
					cacheFile = new File(getContext().getCacheDir(), "profile_timeline.json");
				}
				return cacheFile;
			}

			@Override
			public String getNextCursorIdString() {
				String retval = "";
				// A refresh always starts from the first page, so the stored cursor is left out
				// when clearing or when none is stored.
				if (getClearOnAdd()) {
					return retval;
				}
				String nextCursorId = ProfileTimelineHolder.this.getNextCursorId();
				if (TextUtils.isEmpty(nextCursorId)) {
					return retval;
				}
				// UTF-8 is required on every Java platform, so the null branch is not reached.
				try {
					retval = String.format("&%s=%s", "cursor",
							URLEncoder.encode(nextCursorId, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					retval = null;
				}
				return retval;
			}
		};
	}

	private FetchProfileTopPostRequest createTopPostRequest() {
		FetchProfileTopPostRequest retval =
				new FetchProfileTopPostRequest(fragment.getActivity(), fragment.getLoaderManager(),
						new TopPostCallback());
		return retval;
	}

	/**
	 * Relies on onRequestStart and onRequestFinished arriving in pairs; a missed call would leave
	 * loading inverted.
	 */
	private void toggleLoading() {
		if (loading) {
			this.loading = false;
		} else {
			this.loading = true;
		}
	}

	/** Requests the top post when clearing, otherwise the next page of the feed. */
	public void constructAndPerformRequest(boolean clear, boolean asc) {
		if (fragment.getActivity() == null) {
			Log.d(TAG, "Fragment not attached to Activity");
			return;
		}

		if (loading) {
			Log.d(TAG, "Is loading already set, not performing request");
			return;
		}

		// Without a network a toast is shown and the list view is reset, so its loading state does
		// not stay on.
		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);
			if (fragment.getListView() != null) {
				fragment.getListView().reset();
			}
			return;
		}

		if (topPostRequest == null) {
			topPostRequest = createTopPostRequest();
		}

		if (feedCallback == null) {
			feedCallback = new FeedListCallback();
		}

		if (feedRequest == null) {
			feedRequest = createFeedRequest(feedCallback);
		}

		// Only refreshes are cached, and the callback is told whether to clear the list on
		// success.
		feedRequest.setAsc(asc);
		feedRequest.setClearOnAdd(clear);
		feedRequest.setNeedCache(clear);
		feedCallback.setRefreshing(clear);
		if (clear) {
			// On a refresh the feed request is started from TopPostCallback, after either a
			// success or an error.
			topPostRequest.perform(fragment.getUserId());
		} else {
			feedRequest.perform();
		}
	}


	public void decreasePostCount() {
		this.postCount--;
	}


	public ProfileTimelineAdapter getAdapter() {
		return adapter;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}


	public int getPostCount() {
		return postCount;
	}


	public void increasePostCount() {
		this.postCount++;
	}


	public boolean isNeedLoadMore() {
		return needLoadMore;
	}


	public boolean isPostMode() {
		return postMode;
	}


	/**
	 * Starts a refresh when the list is empty, or the next page when scrolled to the end, but only
	 * while more can load. The footer set here reflects state before that asynchronous request
	 * finishes; the callback sets it again. Codes: items with more 2, items without more 3, empty
	 * with more 1, empty without more 5.
	 */
	public void reset() {
		if (needLoadMore) {
			if (getAdapter().getCount() < 1) {
				// 需要加载且无内容时，刷新
				constructAndPerformRequest(true, fragment.getNeedReverse());
			} else if (fragment.isReachEnd()) {
				// 滚动到底部时，加载更多
				constructAndPerformRequest(false, fragment.getNeedReverse());
			}
		}
		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(isNeedLoadMore());
		fragment.updateResourceView();
		if (adapter.getCount() > 0) {
			fragment.updateFooter(needLoadMore ? 2 : 3);
		} else if (needLoadMore) {
			fragment.updateFooter(1);
		} else {
			fragment.updateFooter(5);
		}
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}


	public void setNeedLoadMore(boolean needLoadMore) {
		this.needLoadMore = needLoadMore;
	}

	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}

	public void setPostMode(boolean postMode) {
		this.postMode = postMode;
	}

	/**
	 * refreshing is set per request and cleared on the first success, so only that response clears
	 * the list.
	 */
	private class FeedListCallback extends AbstractStreamingApiCallbacks<FeedListResponse> {

		protected boolean refreshing;

		@Override
		protected void onError(ApiResponse<FeedListResponse> response) {
			ResponseMessage.show(response);
			getAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onSuccess(FeedListResponse feedListResponse) {
			FeedInfo oldTopItem = null;
			// On a refresh TopPostCallback has just inserted the pinned post at index 0. It is
			// kept only if it is a post item marked pinned, so clearing the list does not lose it.
			if (refreshing) {
				refreshing = false;
				// remember old item
				if (!getAdapter().isEmpty() && getAdapter().getItem(0) instanceof ModeHolder
						&& getAdapter().getItem(0).getType() == TimelineAdapter.ViewType.TYPE_POST.getValue()) {
					ModeHolder item = getAdapter().getItem(0);
					oldTopItem = (FeedInfo) item.getObject();
					if (!oldTopItem.getPost().isPinned()) {
						oldTopItem = null;
					}
				}
				getAdapter().clearItem();
				if (oldTopItem != null) {
					// add the old top item if exists
					getAdapter().addFeedItem(oldTopItem);
				}
			}
			if (feedListResponse != null) {
				LooseListResponse<FeedInfo> looseListResponse = feedListResponse.getLooseListResponse();
				if (looseListResponse != null) {
					List<FeedInfo> feedList = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(feedList)) {
						getAdapter().addFeedItem(feedList);
					}
					// The cursor and has-more flag change only when a list response is present;
					// otherwise the previous values remain.
					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}
			}

			getAdapter().notifyDataSetChanged();
			fragment.getProfileAdapter().notifyDataSetChanged();

			fragment.updateResourceView();
			if (getAdapter().getCount() > 0) {
				if (isNeedLoadMore()) {
					fragment.updateFooter(2);
				} else {
					fragment.updateFooter(3);
				}
			} else if (isNeedLoadMore()) {
				fragment.updateFooter(1);
			} else {
				fragment.updateFooter(5);
			}
			// Scrolls up only when a pinned item was kept at the top.
			if (oldTopItem != null) {
				fragment.scrollToTop();
			}
		}

		protected void setRefreshing(boolean refreshing) {
			this.refreshing = refreshing;
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			fragment.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

	}

	/**
	 * Both outcomes call feedRequest.perform, so a failed top-post fetch still loads the feed.
	 */
	private class TopPostCallback extends AbstractStreamingApiCallbacks<BaseListResponse<PostInfo>> {

		@Override
		protected void onError(final ApiResponse<BaseListResponse<PostInfo>> response) {
			ResponseMessage.show(response);
			getAdapter().notifyDataSetChanged();
			feedRequest.perform();
		}

		@Override
		protected void onSuccess(final BaseListResponse<PostInfo> response) {
			// Cleared first so an empty response leaves no stale pinned id for filterFeed to skip.
			pinnedPostId = null;
			postCount = 0;
			if (response != null) {
				LooseListResponse<PostInfo> listResponse = response.getLooseListResponse();
				if (listResponse != null) {
					List<PostInfo> list = listResponse.getList();
					if (!CollectionUtils.isEmpty(list)) {
						// Only the first entry is used. It is marked pinned, registered through
						// FeedStore and inserted at the top.
						final PostInfo item = list.get(0);
						pinnedPostId = item.getId();
						// mark as pinned
						item.setPinned(true);
						FeedInfo feed = FeedStore.getInstance().put(item);

						increasePostCount();
						getAdapter().setHasPost(true);

						getAdapter().addFeedItem(0, feed);
						fragment.getProfileAdapter().notifyDataSetChanged();
					}
					// The cursor stored here is not sent by the following feed request, because
					// clearOnAdd makes getNextCursorIdString return empty.
					setNextCursorId(listResponse.getNextCursorId());
					setNeedLoadMore(listResponse.getHasMore());
				}
			}
			feedRequest.perform();
		}
	}

}
