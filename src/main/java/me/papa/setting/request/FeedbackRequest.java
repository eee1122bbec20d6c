package me.papa.setting.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import me.papa.api.AbstractApiCallbacks;

/**
 * The feedback request under the name the settings screen uses; it is
 * me.papa.api.request.FeedbackRequest.
 */
public class FeedbackRequest extends me.papa.api.request.FeedbackRequest {

	public FeedbackRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks callbacks) {
		super(context, loaderManager, callbacks);
	}

	public void perform(String content) {
		submitContent(content);
	}
}
