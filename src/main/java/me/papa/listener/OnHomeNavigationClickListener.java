/*
 * Callback for home navigation clicks: discovery and self with counts, and publisher.
 */
package me.papa.listener;

public interface OnHomeNavigationClickListener {
	public void onDiscoveryClick(int count);
	
	public void onPublisherClick();
	
	public void onSelfClick(int count);
}
