package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import me.papa.model.response.AdTimelineResponse;

public class FeedAdCacheLoader extends AsyncTaskLoader<AdTimelineResponse> {

	private AdTimelineResponse response;

	protected boolean deliverOnly = true;

	public FeedAdCacheLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(AdTimelineResponse data) {
		if (isReset() && (this.response != null)) {

		}
		// The result is cached even while stopped, so a later onStartLoading can hand it out
		// again.
		this.response = data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}
	}

	@Override
	public AdTimelineResponse loadInBackground() {
		return null;
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		if (this.response != null) {
			response = null;
		}
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (this.response != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(this.response);
		}

		// With deliverOnly left true, a missing result is never loaded; setDeliverOnly(false) must
		// be called before starting for forceLoad to run.
		if (response == null && !deliverOnly) {
			forceLoad();
		}

	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	public void setDeliverOnly(boolean deliverOnly) {
		this.deliverOnly = deliverOnly;
	}
}
