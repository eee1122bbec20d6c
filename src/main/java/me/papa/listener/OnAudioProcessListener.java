/*
 * Adds AudioInfo callbacks to MediaPlayer's buffering and info listeners. They cover starting a
 * process, progress, and loading, preparing, changing and completing audio, with waitForAudio
 * alongside. Most of these come in a plain form and in an At form that also carries a position or
 * index.
 */
package me.papa.listener;

import android.media.MediaPlayer;

import me.papa.model.AudioInfo;

public interface OnAudioProcessListener extends
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

  void onProcessStart();

  void onProcessProgress(int bufferPercentage);

  void onAudioCompleted(AudioInfo info);

  void onAudioPrepared(AudioInfo info);

  void onAudioChanged(AudioInfo info);

  void waitForAudio();

  void onAudioCompletedAt(AudioInfo info, int position);

  void onAudioPreparedAt(AudioInfo info, int position);

  void onAudioChangedAt(AudioInfo info, int position);

  void loadAudio(AudioInfo info);

  void loadAudioAt(AudioInfo info, int index);

  @Override
  void onBufferingUpdate(MediaPlayer mp, int percent);

  /**
   * This comes from MediaPlayer.OnInfoListener, and the boolean return tells MediaPlayer whether
   * the info event was handled.
   */
  @Override
  boolean onInfo(MediaPlayer mp, int what, int extra);

}
