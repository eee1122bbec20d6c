/*
 * Events from a recording take, with RecordInfo, countdown and volume updates, plus two hit tests
 * on touch coordinates.
 */
package me.papa.listener;

import me.papa.model.RecordInfo;

public interface RecordButtonTouchCallback {

  void onRecordPrepared(RecordInfo info);

  void onRecordUpdated(RecordInfo info);

  void onRecordStarted();

  void onRecordSaved(RecordInfo info);

  void onRecordDiscarded(RecordInfo info);

  void onRecordStopped();

  void onRecordCancelled();

  void onCountdown(int countdown);

  void onVolumeChanged(int volume);

  /**
   * RecordButtonTouchListener passes action 0 on press, 1 on release and 2 while dragging above
   * the button.
   */
  boolean checkLock(int action, int x, int y);

  boolean checkSlide(int x, int y);
}
