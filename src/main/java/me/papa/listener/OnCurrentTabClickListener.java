/*
 * Callback for a click on the current tab, given the new tab id.
 */
package me.papa.listener;

public interface OnCurrentTabClickListener {
	public void onCurrentTabClick(int newTabId);
}
