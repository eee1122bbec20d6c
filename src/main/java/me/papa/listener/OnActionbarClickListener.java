/*
 * Callback for the back action of an action bar.
 */
package me.papa.listener;

public interface OnActionbarClickListener {
	public void onActionbarBack();
}
