/*
 * Loads a user's favourites page by page into a FeedActivityAdapter that is shown inside the
 * profile fragment. constructAndPerformRequest builds one FavorCallbacks object and one anonymous
 * FetchFeedActivityRequest the first time it runs, then reuses both for every later page. The
 * request reads this holder's cursor to build its URL, and the callbacks write the next cursor and
 * has-more flag back after each success. reset copies that paging state into the fragment and
 * starts a first load when nothing is shown yet. The fragment's isLoading flag blocks overlapping
 * requests.
 */
package me.papa.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.FeedActivityAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchFeedActivityRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.FeedActivityInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ProfileFavorHolder {
	private String logTag = "ProfileFavorHolder";
	private Context context;
	private ProfileFragment fragment;
	private FavorCallbacks callbacks;
	private FetchFeedActivityRequest request;
	private FeedActivityAdapter adapter;
	/**
	 * Starts true, so the first reset on an empty adapter triggers a load; after each success it
	 * mirrors the server's hasMore flag.
	 */
	private boolean needLoadMore = true;
	/**
	 * Null or empty means no cursor parameter is sent, so the server returns the first page.
	 */
	private String nextCursorId = null;

	public ProfileFavorHolder(Context context, ProfileFragment fragment) {
		this.context = context;
		this.fragment = fragment;

	}
	
	private FetchFeedActivityRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FeedActivityInfo>> callbacks) {
		return new FetchFeedActivityRequest(fragment, R.id.request_id_profile_favor, callbacks, true) {

			File cacheFile = null;

			@Override
			public File cacheResponseFile() {

				// The cache file is only assigned while the profile belongs to the viewer
				// (isSelf), so the method returns null until that has been true once; after that
				// the same file is kept.
				if (ProfileFavorHolder.this.fragment.isSelf() && (cacheFile == null || !cacheFile.getName().equals("profile_fav_v3.json"))) {
					cacheFile = new File(getContext().getCacheDir(), "profile_fav_v3.json");
				}

				return cacheFile;
			}

			@Override
			protected final String getPath() {
				// Joins the base path, count, cursor and user id without adding separators, so
				// each part must carry its own delimiter, as the cursor part does with '&'.
				return String.format("%s%s%s%s", getTimelinePath(), getCountString(), getNextCursorIdString(), ProfileFavorHolder.this.fragment.getUserIdString());
			}

			protected String getTimelinePath() {
				return "timeline/profile/fav";
			}

			@Override
			public String getNextCursorIdString() {
				String nextCursorIdString = null;

				// A refresh (clearOnAdd) ignores the stored cursor so the first page comes back;
				// otherwise a cursor such as "a b" becomes "&cursor=a+b".
				if (getClearOnAdd()) {
					nextCursorIdString = "";
				} else {
					String nextCursorId = ProfileFavorHolder.this.getNextCursorId();
					try {
						nextCursorIdString = TextUtils.isEmpty(nextCursorId) ? "" : String.format("&%s=%s", "cursor", URLEncoder.encode(nextCursorId, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				return nextCursorIdString;
			}
		};
	}

	private class FavorCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedActivityInfo>> {
		protected boolean clearOnAdd;

		@Override
		protected void onSuccess2(BaseListResponse<FeedActivityInfo> baseListResponse) {
			// The adapter is cleared only once per refresh and the flag is dropped, so a later
			// onSuccess2 for the same request appends instead of wiping what just arrived.
			if (clearOnAdd) {
				getAdapter().clearItem();
				clearOnAdd = false;
			}

			if (baseListResponse != null) {
				LooseListResponse<FeedActivityInfo> looseListResponse = baseListResponse.getLooseListResponse();
				if (looseListResponse != null) {
					List<FeedActivityInfo> feedList = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(feedList)) {
						getAdapter().addItem(feedList);
					}
					// Cursor and has-more are only updated when the body carries a list response;
					// otherwise the previous paging state stays.
					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}
			}

			getAdapter().notifyDataSetChanged();
			fragment.getProfileAdapter().notifyDataSetChanged();

			// Footer 2 whenever items exist or more may come; footer 4 only when the list is empty
			// and the server reports nothing more.
			if (getAdapter().getCount() > 0) {
				fragment.updateFooter(2);
			} else {
				if (isNeedLoadMore()) {
					fragment.updateFooter(2);
				} else {
					fragment.updateFooter(4);
				}
			}
		}

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<FeedActivityInfo>> apiResponse) {
			ResponseMessage.show(AppContext.getContext(), apiResponse);
			getAdapter().notifyDataSetChanged();
			fragment.getProfileAdapter().notifyDataSetChanged();
		}

		protected void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}

		@Override
		public void onRequestFinished() {
			// toggleLoading runs both at start and at finish, so the two calls pair up around one
			// request.
			fragment.toggleLoading();
			fragment.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			fragment.toggleLoading();
		}
	};

	public void constructAndPerformRequest(boolean clearOnAdd) {
		// This can happen if a fragment calls this method where the fragment isn't attached to an activity. Return immediately
		if (fragment.getActivity() == null) {
			Log.d(logTag, "Fragment not attached to Activity");
			return;
		}

		if (fragment.isLoading) {
			Log.d(logTag, "Is loading already set, not performing request");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
			return;
		}

		// Callbacks and request are created once and reused for every page; the request is built
		// with the callbacks, so the callbacks must exist first.
		if (callbacks == null) {
			callbacks = new FavorCallbacks();
		}
		if (request == null) {
			request = createRequest(callbacks);
		}

		// The flag goes to the request, which then leaves the cursor out of the URL, and to the
		// callbacks, which then clear the adapter; caching is turned on only for these first-page
		// refreshes.
		request.setClearOnAdd(clearOnAdd);
		request.setNeedCache(clearOnAdd);
		callbacks.setClearOnAdd(clearOnAdd);
		request.perform();
	}

	public FeedActivityAdapter getAdapter() {
		if (adapter == null) {
			adapter = new FeedActivityAdapter(context, fragment);
		}

		return adapter;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}

	public boolean isNeedLoadMore() {
		return needLoadMore;
	}

	public void reset() {
		// Starts a first-page load only when nothing is displayed and more data is expected, as on
		// the first show with needLoadMore still true.
		if (getAdapter().getCount() < 1 && needLoadMore) {
			constructAndPerformRequest(true);
		}
		
		// Copies this holder's paging state into the fragment, which keeps its own cursor and
		// load-more flag.
		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(needLoadMore);
		fragment.initTimelineHeaderBar();
		
		// adapter is non-null here because getAdapter() above created it if needed.
		if (adapter.getCount() > 0) {
			fragment.updateFooter(2);
		} else {
			if (needLoadMore) {
				fragment.updateFooter(2);
			} else {
				fragment.updateFooter(4);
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
