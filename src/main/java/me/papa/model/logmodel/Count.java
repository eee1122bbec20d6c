/*
 * Wraps one int count, used as the value type of SessionModel's string-keyed maps.
 */
package me.papa.model.logmodel;

public class Count {
	private int count;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
