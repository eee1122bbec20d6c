/*
 * Callback for argument-free progress, start, pause and stop notifications.
 */
package me.papa.listener;

public interface AudioProgressListener {
	public void onProgress();
	public void onStart();
	public void onPause();
	public void onStop();
}
