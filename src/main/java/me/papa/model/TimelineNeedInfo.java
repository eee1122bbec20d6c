/*
 * A mutable holder for one boolean flag, which stays false until setNeeded is called.
 */
package me.papa.model;

public class TimelineNeedInfo {
	private boolean needed;

	public boolean isNeeded() {
		return needed;
	}

	public void setNeeded(boolean needed) {
		this.needed = needed;
	}

}
