/*
 * Remembers ids of offline items and profile posts in one insertion-ordered map capped at 200
 * entries. Each key is the type prefix plus the id, and its value is the bare prefix, so the two
 * kinds never collide. For example, putOffline("42") stores "offline_42" → "offline_".
 */
package me.papa.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseLinkedHashMap extends LinkedHashMap<String, String> {
	public static final String TYPE_PROFILE_POST = "profile_post_";

	private static final long serialVersionUID = -8221651478300811786L;

	public static final String TYPE_OFFLINE = "offline_";

	public boolean hasOffline(String value) {
		return containsKey(TYPE_OFFLINE + value);
	}

	public boolean hasProfilePost(String value) {
		return containsKey(TYPE_PROFILE_POST + value);
	}

	public void putOffline(String value) {
		put(TYPE_OFFLINE + value, TYPE_OFFLINE);
	}

	public void putProfilePost(String value) {
		put(TYPE_PROFILE_POST + value, TYPE_PROFILE_POST);
	}

	/**
	 * Checked after every put: the 201st distinct key evicts the oldest insertion. A repeated put
	 * does not move its key forward.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
		return size() > 200;
	}

	public void removeOffline(String value) {
		remove(TYPE_OFFLINE + value);
	}

	public void removeProfilePost(String value) {
		remove(TYPE_PROFILE_POST + value);
	}
}
