/*
 * Callback for a click on another tab, identified by its tabId.
 */
package me.papa.listener;

public interface OnOtherTabClickListener {
	public void onOtherTabClick(int tabId);
}
