/*
 * Events raised while recording by RecordTouchListener and its subclass. The result of
 * onRecordAction for action code 1 decides whether a release locks the take. The result of
 * onRecordCancel for the raw release point becomes the forward flag that stops the take without
 * publishing. The other methods report state, count-down, volume, loading and button enabling.
 */
package me.papa.listener;

import me.papa.model.RecordInfo;

public interface RecordCallbacks {
	public boolean onRecordAction(int action, int rawX, int rawY);

	public void onRecordStart(RecordInfo info);

	public void onRecordPause(RecordInfo info);

	public void onRecordResume(RecordInfo info);

	public void onRecordStop(RecordInfo info);

	public void onRecordTimeOut(RecordInfo info);

	public boolean onRecordCancel(int rawX, int rawY);

	public void onRecordReset();

	/**
	 * The recorded length so far, in seconds.
	 */
	public void onRecordUpdate(long duration);

	public void onRecordCountDown(int countDownTime);

	public void onRecordVolumeChanged(int volume);

	public void onRecordLoading();

	public void onRecordButtonEnable();
}
