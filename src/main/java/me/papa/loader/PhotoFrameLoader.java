package me.papa.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import me.papa.model.response.PhotoFrameResponse;

public class PhotoFrameLoader extends AsyncTaskLoader<PhotoFrameResponse> {

	private PhotoFrameResponse response;

	protected boolean deliverOnly = true;

	public PhotoFrameLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(PhotoFrameResponse response) {
		if (isReset() && (this.response != null)) {

		}
		// The response is cached even while stopped, so a later onStartLoading can hand it out
		// again.
		this.response = response;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(response);
		}
	}

	@Override
	public PhotoFrameResponse loadInBackground() {
		return null;
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		if (this.response != null) {
			this.response = null;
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

		// With deliverOnly left true, a missing response is never loaded; setDeliverOnly(false)
		// must be called before starting for forceLoad to run.
		if (this.response == null && !deliverOnly) {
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
