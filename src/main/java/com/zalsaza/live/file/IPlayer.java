/*
 * Base type for players that holds the shared status and error codes, the player index, a running
 * flag and three optional listeners. Subclasses report changes through setAndSendStatus, which
 * stores the status and then notifies the status listener followed by the manager listener, all on
 * the caller's thread. stopPlayback, pause and resume do nothing here and are meant to be
 * overridden.
 */
package com.zalsaza.live.file;

import com.zalsaza.live.utils.YCLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all kind of playback
 */
public class IPlayer {
    /**
     * primary status
     */
    public static final int ERROR_NO_ERROR = -100;
    /**
     * Passed as errCode next to a status; the error codes here are negative, and ERROR_NO_ERROR
     * (-100) shares no value with the status codes.
     */
    public static final int ERROR_OPEN_FILE_FAIL = -1;
    public static final int ERROR_AUDIOENGINE_ERROR = -2;
    public static final int ERROR_STUDIO_REPLAY_PREPARE_ERROR = -3;
    public static final int ERROR_STUDIO_PLAYBACK_ERROR = -4;

    /**
     * release self status
     */
    public static final int STATUS_RELEASE_ME = 100;
    
    /**
     * The status codes are reported through setAndSendStatus together with one of the error codes
     * above.
     */
    public static final int STATUS_ERROR = 101;
    
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_STOP = 2;
    public static final int STATUS_PLAYBACK_FINISHED = 3;

    /**
     * Sent with every status and progress callback, so listeners can tell players apart.
     */
    public long idx = 0;
    /**
     * Left null here; a subclass must assign it before isRunning is called, or that call throws
     * NullPointerException.
     */
    public AtomicBoolean mRunning = null;
    public IPlayerStatusUpdate mPlayerStatusUpdateHandler = null;
    public IProgressUpdate mProgressUpdateHandler = null;
    public IPlayerManagerUpdate mPlayerManagerUpdateHandler = null;
    public int mPlaybackStatus = 0;

    public long getIndex() {
        return idx;
    }
    
    /**
     * Only logs in the base class; it frees nothing.
     */
    public void releasePlayer() {
    	YCLog.debug(this, "Relase Handler and HandlerThread thread");
    	
    }

    public void stopPlayback() {
        // do nothing
    }

    public boolean isRunning() {
        return mRunning.get();
    }

    public void pause() {
        // do nothing
    }

    public void resume() {
        // do nothing
    }
    
    /**
     * Both listeners receive the same idx, status and errCode; a listener that is null is skipped.
     */
    public void setAndSendStatus(int status, int errCode) {
    	YCLog.debug(this, "status change " + status);
    	mPlaybackStatus = status;
    	if (mPlayerStatusUpdateHandler != null) {
    		mPlayerStatusUpdateHandler.onStatusUpdate(idx, status, errCode);
    	}    	
    	if (mPlayerManagerUpdateHandler != null) {
    		mPlayerManagerUpdateHandler.onUpdate(idx, status, errCode);
    	}    	
    }

    public void setStatusUpdateHandler(IPlayerStatusUpdate handler) {
    	mPlayerStatusUpdateHandler = handler;
    }

    public void setProgressUpdateHandler(IProgressUpdate handler) {
    	mProgressUpdateHandler = handler;
    }

    public void setPlayerManagerUpdateHandler(IPlayerManagerUpdate handler) {
    	mPlayerManagerUpdateHandler = handler;
    }
    
    public interface IPlayerStatusUpdate {
    	void onStatusUpdate(long idx, int status, int errCode);
    }

    public interface IDownloadStatusUpdate {
    	void onDownloadStatusUpdate(long idx, int status);
    }

    public interface IProgressUpdate {
    	void onProgressUpdate(long idx, int percent, int position);
    }

    public interface IPlayerManagerUpdate {
    	void onUpdate(long idx, int status, int errCode);
    }
}
