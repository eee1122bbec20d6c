package com.selvanix.sdk.entities;

/**
 * Both fields have defaults, so a new entry never has a null query.
 */
public class HotWord {
	public int change = 0;

	public String query = "";
}
