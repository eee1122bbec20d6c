package com.selvanix.sdk.entities;

import java.io.Serializable;
import java.util.List;

public class SearchTipBlock implements Serializable {

	private List<SearchTip> items;

	private Type type;

	/**
	 * Returns the internal list itself, not a copy. It is null until a value is assigned.
	 */
	public List<SearchTip> getTips() {
		return items;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		song, album, artist
	}
}
