/*
 * Loads a user's posts page by page into a ProfileResourceUserAdapter that the profile fragment
 * displays. constructAndPerformRequest creates one ResourceCallbacks object and one anonymous
 * FeedRequest the first time it runs and reuses them for every later page. The request builds its
 * URL from this holder's cursor and from the fragment's sort flag. The callbacks store the
 * returned cursor and has-more flag and then refresh the header bar and footer. reset copies the
 * paging state into the fragment and starts a first load if the list is empty.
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
import me.papa.adapter.ProfileResourceUserAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class ProfileResourceHolder {
	private String logTag = "ProfileResourceUserHolder";
	private ProfileFragment fragment;
	private ResourceCallbacks callbacks;
	private FeedRequest request;
	private ProfileResourceUserAdapter adapter;
	/**
	 * Starts true so an empty first reset fetches; later set from the server's hasMore.
	 */
	private boolean needLoadMore = true;
	/**
	 * Null or empty means the request carries no cursor and fetches the first page.
	 */
	private String nextCursorId = null;

	public ProfileResourceHolder(Context context, ProfileFragment fragment) {
		this.fragment = fragment;
		// Created eagerly, so getAdapter never returns null and reset can use adapter directly.
		this.adapter = new ProfileResourceUserAdapter(context, fragment);
	}
	
	private FeedRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> callbacks) {
		return new FeedRequest(fragment, R.id.request_id_profile_feed, callbacks) {

			private File cacheFile = null;

			@Override
			public File cacheResponseFile() {

				// Only the viewer's own profile (isSelf) gets a cache file; for others this
				// returns null unless the file was set earlier.
				if (ProfileResourceHolder.this.fragment.isSelf() && (cacheFile == null || !cacheFile.getName().equals("profile_timeline_v3.json"))) {
					cacheFile = new File(getContext().getCacheDir(), "profile_timeline_v3.json");
				}

				return cacheFile;
			}

			@Override
			protected String getBasePath() {
				return "timeline/profile/post";
			}

			@Override
			protected String getPath() {
				// Adds an asc value read from fragment.getNeedReverse() each time the path is
				// built, giving for example "&asc=true" at the end.
				return String.format("%s%s%s%s%s", getBasePath(), getFeedCountString(), getNextCursorIdString(), ProfileResourceHolder.this.fragment.getUserIdString(), "&asc=" + ProfileResourceHolder.this.fragment.getNeedReverse());
			}

			@Override
			protected String getNextCursorIdString() {
				String nextCursorIdString = null;

				// A refresh drops the cursor to start over; otherwise the cursor is URL-encoded,
				// e.g. "a b" becomes "&cursor=a+b".
				if (getClearOnAdd()) {
					nextCursorIdString = "";
				} else {
					String nextCursorId = ProfileResourceHolder.this.getNextCursorId();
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

	private class ResourceCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> {
		protected boolean clearOnAdd;

		@Override
		protected void onSuccess2(BaseListResponse<FeedInfo> baseListResponse) {
			// The adapter is cleared once per refresh, then the flag is reset so further results
			// append.
			if (clearOnAdd) {
				getAdapter().clearItem();
				clearOnAdd = false;
			}

			if (baseListResponse != null) {
				LooseListResponse<FeedInfo> looseListResponse = baseListResponse.getLooseListResponse();
				if (looseListResponse != null) {
					List<FeedInfo> feedList = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(feedList)) {
						getAdapter().addItem(feedList);
					}
					// Paging state changes only when a list response is present.
					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}
			}

			getAdapter().notifyDataSetChanged();
			fragment.getProfileAdapter().notifyDataSetChanged();

			// The header bar is rebuilt after every success, before the footer is chosen.
			fragment.initTimelineHeaderBar();
			// Footer 3 when items exist and nothing more; 2 whenever more may come; 5 when empty
			// with nothing more.
			if (getAdapter().getCount() > 0) {
				if (!isNeedLoadMore()) {
					fragment.updateFooter(3);
				} else {
					fragment.updateFooter(2);
				}
				
			} else {
				if (isNeedLoadMore()) {
					fragment.updateFooter(2);
				} else {
					fragment.updateFooter(5);
				}
			}
		}

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<FeedInfo>> apiResponse) {
			// Shows the server message and refreshes only this holder's adapter, not the
			// fragment's profile adapter.
			ResponseMessage.show(AppContext.getContext(), apiResponse);
			getAdapter().notifyDataSetChanged();
		}

		protected void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}

		@Override
		public void onRequestFinished() {
			// Paired with the toggleLoading call in onRequestStart, so each request toggles twice.
			fragment.toggleLoading();
			fragment.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			fragment.toggleLoading();
		}
	};

	public void constructAndPerformRequest(boolean clearOnAdd, boolean needReverse) {
		// This can happen if a fragment calls this method where the fragment isn't attached to an activity. Return immediately
		if (fragment.getActivity() == null) {
			Log.d(logTag, "Fragment not attached to Activity");
			return;
		}

		// Guards run in order: detached fragment, request already in flight, then no network; each
		// one returns before any request is built.
		if (fragment.isLoading) {
			Log.d(logTag, "Is loading already set, not performing request");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);

			return;
		}

		if (callbacks == null) {
			callbacks = new ResourceCallbacks();
		}
		if (request == null) {
			request = createRequest(callbacks);
		}
		// setAsc takes the caller's flag, while the URL's asc value comes from
		// fragment.getNeedReverse() in getPath; reset passes that same fragment value.
		request.setAsc(needReverse);
		// Tells the request to omit the cursor and the callbacks to clear the adapter; caching
		// applies only to these refreshes.
		request.setClearOnAdd(clearOnAdd);
		request.setNeedCache(clearOnAdd);
		callbacks.setClearOnAdd(clearOnAdd);
		request.perform();
	}

	public ProfileResourceUserAdapter getAdapter() {
		return adapter;
	}

	public String getNextCursorId() {
		return nextCursorId;
	}

	public boolean isNeedLoadMore() {
		return needLoadMore;
	}

	public void reset() {
		// A load starts only when nothing is shown and more is expected, e.g. on first display.
		if (getAdapter().getCount() < 1 && needLoadMore) {
			constructAndPerformRequest(true, fragment.getNeedReverse());
		}

		// Pushes this holder's cursor and load-more flag into the fragment.
		fragment.setNextCursorId(nextCursorId);
		fragment.setNeedLoadMore(isNeedLoadMore());
		fragment.initTimelineHeaderBar();
		
		if (adapter.getCount() > 0) {
			// Same footer rule as onSuccess2, applied to the state held before any reload
			// completes.
			fragment.updateFooter(!needLoadMore ? 3 : 2);
		} else {
			if (needLoadMore) {
				fragment.updateFooter(2);
			} else {
				fragment.updateFooter(5);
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
