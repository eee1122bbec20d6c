/*
 * Playback callbacks that extend MediaPlayer's buffering and info listeners. They cover init,
 * start with an auto-play value, stop with a new-audio flag, pause and progress with a position,
 * prepared duration, maximum length, completion, download start and finish, and a disturbed-play
 * call carrying an error code.
 */
package me.papa.listener;

import android.media.MediaPlayer;

import me.papa.model.AudioInfo;

public interface MediaProcessListener extends MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
	public void onInit(final AudioInfo audioInfo);
	
	public void onStartPlay(final AudioInfo audioInfo, final int autoPlay);
	
	public void onStopPlay(final AudioInfo audioInfo, final boolean newAudio);
	
	public void onPausePlay(final AudioInfo audioInfo, final int progress);
	
	public void onProgress(final AudioInfo audioInfo, final int progress);
	
	public void onPrepare(final int duration);
	
	public void onGetMaxlength(final int length);
	
	public void onCompletePlay();
	
	public void onDownloadStart(final AudioInfo audioInfo);
	
	public void onDownloadFinished(final AudioInfo audioInfo);
	
	public void onDisturbPlay(final AudioInfo audioInfo, final int errorCode);
}
