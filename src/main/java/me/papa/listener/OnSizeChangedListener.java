/*
 * Callback with the new width and height together with the old ones.
 */
package me.papa.listener;

public interface OnSizeChangedListener {
	public void onSizeChanged(int w, int h, int oldw, int oldh);
}
