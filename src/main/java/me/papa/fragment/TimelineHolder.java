/*
 * Fetches the timeline feed for a TimelineFragment through a FeedRequest whose results go to the
 * fragment's own callbacks, while this holder keeps a TimelineAdapter and a cursor. The request is
 * built once with feed type "timeline" and a cache file named by the fragment. Each call sets
 * whether the request replaces or appends before performing it.
 */
package me.papa.fragment;

import android.content.Context;
import android.util.Log;

import java.io.File;

import me.papa.R;
import me.papa.adapter.TimelineAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.home.fragment.TimelineFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.FeedInfo;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;

public class TimelineHolder {
	private boolean loading;
	private String nextCursorId = null;
	private FeedRequest request;
	/**
	 * Not owned by this holder: it borrows the fragment's callbacks, so setClearOnAdd below
	 * also changes how the fragment handles responses.
	 */
	private BaseListFragment.StreamingRequestCallbacks callbacks;
	private TimelineFragment fragment;
	private TimelineAdapter adapter;

	public TimelineHolder (Context context, TimelineFragment fragment) {
		this.fragment = fragment;
		this.adapter = new TimelineAdapter(context, fragment);
	}

	private FeedRequest createRequest(
			AbstractStreamingApiCallbacks<FeedListResponse> callbacks) {
		FeedRequest request = new FeedRequest(fragment, R.id.request_id_feed,
				callbacks) {
			@Override
			protected String getFeedType() {
				return "timeline";
			}

			private File cacheFile;

			// The cache file is created on first use in the context's cache directory and reused
			// afterwards.
			@Override
			public File cacheResponseFile() {
				if (null == cacheFile) {
					cacheFile = new File(getContext().getCacheDir(), fragment.getCacheFilename());
				}
				return cacheFile;
			}
		};
		return request;
	}

	/**
	 * Checks for a detached fragment, the in-flight flag, then the network. Callbacks are taken
	 * from the fragment on first use, and clearOnAdd is applied to the request and the callbacks
	 * alike.
	 */
	public void constructAndPerformRequest(boolean clearOnAdd) {
		if (fragment.getActivity() == null) {
			Log.d(fragment.getSimpleName(), "Fragment not attached to Activity");
		} else if (loading) {
			Log.d(fragment.getSimpleName(),
					"Is loading already set, not performing request");
		} else if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
		} else {
			if (null == callbacks) {
				callbacks = fragment.getRequestCallbacks();
			}
			if (null == request) {
				request = createRequest(callbacks);
			}
			request.setClearOnAdd(clearOnAdd);
			request.setNeedCache(clearOnAdd);
			callbacks.setClearOnAdd(clearOnAdd);
			request.perform();
		}
	}

	public TimelineAdapter getAdapter() {
		return adapter;
	}

	public String getNextCursorId () {
		return nextCursorId;
	}

	/**
	 * Asks for a fresh first page, hands the holder's current cursor to the fragment, and shows
	 * the load-more view whenever the adapter is empty.
	 */
	public void reset () {
		constructAndPerformRequest(true);
		fragment.setNextCursorId(nextCursorId);
		if (getAdapter().getCount() > 0) {
			fragment.pullToRefreshListView.showLoadMoreView(fragment.isNeedLoadMore());
		} else {
			fragment.pullToRefreshListView.showLoadMoreView(true);
		}
	}

	public void setNextCursorId(String nextCursorId) {
		this.nextCursorId = nextCursorId;
	}

}
