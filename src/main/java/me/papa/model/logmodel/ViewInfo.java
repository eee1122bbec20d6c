/*
 * Holds one int count behind a plain getter and setter.
 */
package me.papa.model.logmodel;

public class ViewInfo {
	private int count;

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
