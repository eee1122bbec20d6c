package me.papa.service;

/**
 * 播放定时回调
 */
public interface AudioPlayControler$PlayTimerCallBack {

	/**
	 * Called from triggerPlayTimer, and skipped when no callback is set.
	 */
	public void onPlayTimerTriggered();
}
