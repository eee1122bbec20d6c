/*
 * Holds one long lastFollowing value behind a plain getter and setter.
 */
package me.papa.model;

public class TimeMap {
	private long lastFollowing;

	public long getLastFollowing() {
		return this.lastFollowing;
	}

	public void setLastFollowing(long lastFollowing) {
		this.lastFollowing = lastFollowing;
	}
}
