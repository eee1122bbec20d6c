/*
 * One entry of MediaInfo's timeSlots list: three plain ints, start, end and count, stored as given
 * with no checks and defaulting to 0.
 */
package me.papa.model.logmodel;

public class TimeSlotInfo {
	private int start;
	private int end;
	private int count;

	public int getCount() {
		return count;
	}

	public int getEnd() {
		return end;
	}

	public int getStart() {
		return start;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
