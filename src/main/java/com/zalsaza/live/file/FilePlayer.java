/*
 * Plays an audio file through a native player whose context handle is kept in nativeCtxPointer.
 * startPlayback first stops and releases any context still marked running, then creates a new one,
 * reads its total duration and plays it from zero, while stopPlayback tears the context down and
 * clears mRunning. Native events come back through postAudioPlayerEvent, which turns event 1 into
 * a percent progress callback and event 3 into a playback-finished status.
 */
package com.zalsaza.live.file;

import com.zalsaza.live.utils.YCLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class FilePlayer extends IPlayer{
	private native long MediaJobAudioPlayerCreate(Object obj, byte[] fileName, int marginBytes);
    private native int MediaJobAudioPlayerStop(long nativeCtx);
    private native int MediaJobAudioPlayerPause(long nativeCtx);
    private native int MediaJobAudioPlayerResume(long nativeCtx);
    
    private native int MediaJobAudioPlayerSeek(int msec, long nativeCtx);
    private native int MediaJobAudioPlayerSetAvailableFileLength(int length, long nativeCtx);
    private native int MediaJobAudioPlayerPlay(int startTime, int duration, long nativeCtx);
    private native int MediaJobAudioPlayerRelease(long nativeCtx);
    private native int MediaJobAudioPlayerReadUserData(long nativeCtx);    
    private native int MediaJobAudioPlayerGetTotalDuration(long nativeCtx);
    
	/**
	 * We use nativeCtxPointer to store the native context pointer.
	 * */
	private long nativeCtxPointer = 0;
	
	/**
	 * mRunning is created here because the base class leaves it null and isRunning would throw
	 * without it; a fresh instance has no handlers yet, so the idle status only records
	 * mPlaybackStatus.
	 */
	public FilePlayer(long idx) {
		super();
		YCLog.debug(this, "FilePlayer " + idx);
		this.idx = idx;
		mRunning = new AtomicBoolean(false);
		setAndSendStatus(STATUS_IDLE, ERROR_NO_ERROR);
	}
	
	private void onAudioPlayerEvent(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
		YCLog.debug(this, "OnAudioPlayerEvent %d %d %d %d %d %d %d", arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		switch(arg1) {
		case 1:
			if(mProgressUpdateHandler != null) {
				// arg2 is passed on as the position and is also divided by arg4 to get the
				// percent, e.g. 1500 and 6000 give 25.
				mProgressUpdateHandler.onProgressUpdate(idx, (int)((float)arg2/(float)arg4*100.0F), arg2);
			}
			break;
		case 3:
			YCLog.debug(this, "Status::Playback finished");
			// Finishing does not clear mRunning, so a later stopPlayback or startPlayback still
			// stops and releases this native context.
			setAndSendStatus(STATUS_PLAYBACK_FINISHED, ERROR_NO_ERROR);
			break;
		default:
			break;
		}
	}

	private static void postAudioPlayerEvent(Object objWeakRef, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
		// Throws ClassCastException if the object is not a FilePlayer; a null object is ignored.
		FilePlayer player = (FilePlayer)objWeakRef;
		if(player != null) {
			player.onAudioPlayerEvent(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}
		
	}
	
	public boolean startPlayback(String audioFilePath) {
		boolean handled = true;
		if (mRunning.get()) {
			// The previous context is stopped and released before its handle is overwritten by the
			// create call below.
			MediaJobAudioPlayerStop(nativeCtxPointer);
			MediaJobAudioPlayerRelease(nativeCtxPointer);
		}
		mRunning.set(true);
		
		int duration = 0;
		nativeCtxPointer = MediaJobAudioPlayerCreate(this, audioFilePath.getBytes(), 0);
		
		
		duration = MediaJobAudioPlayerGetTotalDuration(nativeCtxPointer);
		YCLog.debug(this, "Duration %d", duration);
		int seekTime = 0;
		MediaJobAudioPlayerPlay(seekTime, duration, nativeCtxPointer);
		setAndSendStatus(STATUS_START, ERROR_NO_ERROR);
		// handled is never changed, so this always returns true.
		return handled;
	}

	@Override
	public void stopPlayback() {
		if (mRunning.get()) {
			YCLog.debug(this, "StopPlayback");
			MediaJobAudioPlayerStop(nativeCtxPointer);
			MediaJobAudioPlayerRelease(nativeCtxPointer);
			mRunning.set(false);
			setAndSendStatus(STATUS_STOP, ERROR_NO_ERROR);
		}
	}
}
