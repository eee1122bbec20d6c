package me.papa.fragment;

import java.util.Map;

/**
 * Get and set for the shared selection map, whose values are AtInfo. search() and confirm both
 * read it.
 */
public interface PublisherSelectFragment$OnFriendSelectedListener {
	Map getSelectedMap();

	void setSelectedMap(Map map);
}
