/*
 * Passes the stages of a comment publish request to a CommentPublisherListener: the start, success
 * with the returned CommentInfo, and onResponse, which is reported as onPublisherFailed along with
 * the tag. Each call is skipped when the listener is null.
 */
package me.papa.detail.callbacks;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.CommentInfo;

public class CommentPublisherCallbacks extends AbstractStreamingApiCallbacks<CommentInfo> {

	private CommentPublisherListener listener;

	/**
	 * Null when the one-argument constructor is used; it is handed back unchanged to
	 * onPublisherFailed.
	 */
	private String tag;

	public CommentPublisherCallbacks(CommentPublisherListener listener) {
		this.listener = listener;
	}

	public CommentPublisherCallbacks(String tag, CommentPublisherListener listener) {
		this.tag = tag;
		this.listener = listener;
	}

	@Override
	protected void onSuccess2(CommentInfo commentInfo) {
		if (null != listener) {
			listener.onPublisherSuccess(commentInfo);
		}
	}

	@Override
	protected void onResponse(ApiResponse<CommentInfo> response) {
		if (null != listener) {
			listener.onPublisherFailed(response, tag);
		}
	}

	@Override
	public void onRequestStart() {
		if (null != listener) {
			listener.onPrePublisher();
		}
	}

	public interface CommentPublisherListener {
		void onPrePublisher();

		void onPublisherSuccess(CommentInfo commentInfo);

		void onPublisherFailed(ApiResponse<CommentInfo> response, String tag);
	}
}
