/*
 * Callback for playback progress and for start, stop, pause and completion events.
 */
package me.papa.listener;

public interface AudioProcessListener {
	
	public void onProgress(int progress);
	
	public void onStartPlay();
	
	public void onStopPlay();
	
	public void onPausePlay();
	
	public void onCompletePlay();

}
