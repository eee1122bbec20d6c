/*
 * Callbacks that fetch message counts, show them for the home, self, notification and
 * activity-timeline views, and clear the timeline, suggest, follower and activity-timeline counts.
 */
package me.papa.listener;

public interface OnMessageCountListener {
	public void onFetch();
	
	public void showHomeCount();
	
	public void showSelfCount();
	
	public void showNotificationCount();
	
	public void showActivityTimelineCount();
	
	public void clearTimelineCount();
	
	public void clearSuggestCount();
	
	public void clearFollowerCount();
	
	public void clearActivityTimelineCount();
}
