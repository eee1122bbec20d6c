/*
 * Callback with no arguments, called when a post has been updated.
 */
package me.papa.listener;

public interface PostUpdateListener {
	public void onPostUpdate();
}
