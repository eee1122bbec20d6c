/*
 * Passes a web page's share result to Java: the page calls t with three strings, and they go
 * unchanged to the listener given at construction, or are dropped when that listener is null.
 */
package me.papa.jsobject;

import android.webkit.JavascriptInterface;

public class WebShareInfo {

	public interface WebShareInfoListener {
		public void onFinished(String result, String afterReason,
				String afterValue);
	}

	private WebShareInfoListener listener;

	public WebShareInfo(WebShareInfoListener listener) {
		this.listener = listener;
	}

	// Called by name from the page's JavaScript
	@JavascriptInterface
	public void t(String result, String afterReason,
			String afterValue) {
		if (listener != null) {
			listener.onFinished(result, afterReason, afterValue);
		}
	}
}
