/*
 * Caches channel responses in a concurrent map keyed by their tag text, fetched as a named system
 * service from the app context or, failing that, the application context.
 */
package me.papa.store;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.ChannelInfoResponse;

public class ChannelStore extends ConcurrentHashMap<String, ChannelInfoResponse> {

	private static final long serialVersionUID = -6951140653634838777L;
	public static final String CHANNELSTORE_SERVICE = "me.papa.service.ChannelDetailStore";

	public static String getId(ChannelInfoResponse channelInfoResponse) {
		String ret = null;
		// Null when the response or its tag object is missing; put then skips the entry.
		if (channelInfoResponse != null && channelInfoResponse.getStag() != null) {
			ret = channelInfoResponse.getStag().getTag();
		}
		return ret;
	}

	public static ChannelStore getInstance() {
		ChannelStore store = (ChannelStore) AppContext.getContext()

		.getSystemService(CHANNELSTORE_SERVICE);
		if (store == null) {
			store = (ChannelStore) AppContext.getContext()
					.getApplicationContext().getSystemService(
							CHANNELSTORE_SERVICE);
		}
		if (store == null) {
			throw new IllegalStateException("TagDetailStore not available");
		}
		return store;
	}

	public ChannelInfoResponse get(final String id) {
		// A null id returns null rather than reaching the map, which would throw.
		return id == null ? null : super.get(id);
	}

	public void put(final ChannelInfoResponse tagDetail) {
		if (tagDetail != null && tagDetail.getStag() != null) {
			String id = getId(tagDetail);
			// Empty ids are skipped too, so every stored key is a non-empty tag.
			if (!TextUtils.isEmpty(id)) {
				put(id, tagDetail);
			}
		}
	}

}
