/*
 * Keeps search history as an insertion-ordered map holding at most 4 entries, evicting the oldest
 * when a fifth key is added.
 */
package me.papa.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchHistoryLinkedHashMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 7145742688400038826L;

	/**
	 * The limit is static and shared by every instance.
	 */
	private static int maxSize = 4;

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
		boolean remove = size() > maxSize;
		return remove;
	}

}
