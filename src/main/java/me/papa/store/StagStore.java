/*
 * Keeps tag records keyed by their tag text in a concurrent map obtained as a named system
 * service, falling back to the application context, with null-skipping single and bulk inserts.
 */
package me.papa.store;

import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.model.StagInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;

public class StagStore extends ConcurrentHashMap<String, StagInfo> {

	private static final long serialVersionUID = 2830521850246006148L;
	public static final String STAGSTORE_SERVICE = "me.papa.service.stagstore";

	public static StagStore getInstance() {
		StagStore store = (StagStore) AppContext.getContext()
				.getSystemService(STAGSTORE_SERVICE);
		if (store == null) {
			store = (StagStore) AppContext.getContext().getApplicationContext()
					.getSystemService(STAGSTORE_SERVICE);
		}
		if (store == null) {
			throw new IllegalStateException("StagStore not available");
		}
		return store;
	}

	public StagInfo get(final String key) {
		return key == null ? null : super.get(key);
	}

	public void put(final StagInfo stag) {
		if (stag != null) {
			// A null tag text would make the map throw, since ConcurrentHashMap forbids null keys.
			put(stag.getTag(), stag);
		}
	}

	public void putAll(final LooseListResponse<StagInfo> stags) {
		// A null response or an empty list adds nothing.
		if (stags != null && !CollectionUtils.isEmpty(stags.getList())) {
			for (StagInfo stag : stags.getList()) {
				put(stag);
			}
		}
		return;
	}
}
