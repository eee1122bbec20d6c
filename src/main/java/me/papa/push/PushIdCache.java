/*
 * Remembers recent push ids in memory so repeats can be detected. The single instance is fetched
 * through AppContext as a named system service, and getInstance throws if it is absent.
 */
package me.papa.push;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;

public class PushIdCache {

	public static final String PUSH_CACHE = "me.papa.service.PushCache";
	
	private List<String> cachedIds = new ArrayList<String>();

	public static PushIdCache getInstance() {
		PushIdCache instance = (PushIdCache) AppContext.getContext()
				.getSystemService(PUSH_CACHE);
		if (instance == null) {
			throw new IllegalStateException("PushCache not available");
		}
		return instance;
	}

	public boolean isInCache(String pushId) {
		return cachedIds.contains(pushId);
	}

	public void put(String pushId) {
		if (!isInCache(pushId)) {
			cachedIds.add(pushId);
			// Caps the list at 50 by dropping the oldest entry: the 51st distinct id evicts the
			// first one added.
			if(cachedIds.size() > 50) {
				cachedIds.remove(0);
			}
		}
	}

}
