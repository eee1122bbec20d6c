/*
 * Records audio into a file through a native recorder, with the static sStart and sStop flags
 * allowing one recording at a time across all instances. startRecordToFile and stopRecordToFile
 * only claim a flag and hand the native work to ThreadPool, and most listener events are posted to
 * the main thread through sMainHandler. The native side reports volume and the final duration
 * through the two static post methods. doStopRecord relies on that stored duration to decide
 * whether the take counts and, if it does, names it by the MD5 of the temp file plus .aud.
 */
package com.zalsaza.live.file;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalsaza.live.utils.Md5;
import com.zalsaza.live.utils.MediaFileUtil;
import com.zalsaza.live.utils.ThreadPool;
import com.zalsaza.live.utils.YCLog;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileRecorder {
	public final static String VOICE_EXT = ".aud"; 
	/**
	 * 60000, passed as the third argument of MediaJobAudioRecorderCreate.
	 */
	private static final int MAX_DURATION = 60 * 1000;
	
	public static final int RECORDER_STOPPED = 0;
	public static final int RECORDER_STARTED = 1;
	public static final int RECORDER_FULL = 2;

	public static final int ERROR_INIT_RECORD_DEVICE = 401;
	private native long MediaJobAudioRecorderCreate(Object obj, byte[] fileName, int marginBytes, 
            int uid);
	private native int MediaJobAudioRecorderStart(long nativeCtx);
	private native int MediaJobAudioRecorderStop(long nativeCtx);
	private native int MediaJobAudioRecorderRelease(long nativeCtx);
	private native int MediaJobAudioRecorderGetRecordDuration(long nativeCtx);
	  
	public interface IRecordLocalFileListener {
		void onRecordEvent(int event, int uid, int duration, String audioPath);
		void onVolumeUpdate(int volume);
		void onError(int error);
	}
	
	private int mRecDuration = 0;
	private int mStopReason = 0;
    private long mCtx = 0;
	private IRecordLocalFileListener mCb = null;
	private String mFilename;
	private int mUid = 0;

	/**
	 * Keeps only the last path segment of voiceName and appends it to path with no separator
	 * added, so path must already end in one; "/voice/" and "tmp/ab.aud" give "/voice/ab.aud", and
	 * a null name returns path alone.
	 */
	public static String getVoicePath(String path, String voiceName) {
		if (voiceName != null) {
			int index = voiceName.lastIndexOf(File.separatorChar);
			if (index != -1) {
				voiceName = voiceName.substring(index + 1);
			}
		} else {
			voiceName = "";
		}
		return path + voiceName;
	}

    public void startRecordToFile(int uid, final String filename, final IRecordLocalFileListener cb) {
        // Only the caller that flips sStart from false to true proceeds; calls made while a
        // recording is active are dropped, not queued.
        if (sStart.compareAndSet(false, true)) {
	        YCLog.debug(this, "Start Record To File " + filename);
	
	        mCb = cb;
	        mUid = uid;
	        mFilename = filename;
	        ThreadPool.asyncRun(new Runnable() {
	            public void run() {
	                doStartRecord(uid, filename, cb);
	            }
	        });
        }
    }

    private void doStartRecord(int uid, String filename, final IRecordLocalFileListener cb) {
        mCtx = MediaJobAudioRecorderCreate(this, filename.getBytes(), MAX_DURATION, uid);
		int result = MediaJobAudioRecorderStart(mCtx);
        // On -960 the error goes to the listener on the pool thread, not the main thread, and
        // sStart stays set until stopRecordToFile clears it.
        if (result == -960) {
        	if (mCb != null) {
        		mCb.onError(ERROR_INIT_RECORD_DEVICE);
        	}
        } else {
        	if (cb != null) {
	            sMainHandler.post(new Runnable() {
	                public void run() {
	                    // Started events carry -1 as the duration and an empty path.
	                    cb.onRecordEvent(RECORDER_STARTED, uid, -1, "");
	                }
	            });
        	}
        }
    }

    public void stopRecordToFile(final String filepath) {
        // Needs an active start and claims sStop, so repeated stop calls stop the recording only
        // once.
        if (sStart.get() && sStop.compareAndSet(false, true)) {
	        ThreadPool.asyncRun(new Runnable() {
	            public void run() {
	                String finalFileName = doStopRecord(filepath);
	                // Listener and uid are read before the flags are cleared, so a recording
	                // started afterwards cannot redirect this stop event.
	                final IRecordLocalFileListener stopCb = mCb;
	                final int stopUid = mUid;
	                sStart.set(false);
	                sStop.set(false);
	                // Waits one second on the pool thread before notifying; the flags are already
	                // clear, so a new start may begin during this wait.
	                SystemClock.sleep(TimeUnit.SECONDS.toMillis(1));
	                if (stopCb != null) {
	                    sMainHandler.post(new Runnable() {
	                        public void run() {
	                            try {
	                                // Listener exceptions are caught and logged so they do not
	                                // escape the main-thread runnable.
	                                stopCb.onRecordEvent(RECORDER_STOPPED, stopUid, -1, finalFileName);
	                            } catch (Throwable e) {
	                                YCLog.debug(this, "Stop event listener failed: " + e);
	                            }
	                            YCLog.debug(this, "STOP RECORD " + finalFileName);
	                        }
	                    });
	                }
	            }
	        });
        }
    }

    private String doStopRecord(String filepath) {
        YCLog.debug(this, "Stop Recorder To File %s", filepath);
        MediaJobAudioRecorderStop(mCtx);
        MediaJobAudioRecorderRelease(mCtx);
        // mRecDuration is set by the native stop event through setStop; if that event has not
        // arrived, it still holds the earlier value, which is 0 on a new instance.
        int length = mRecDuration;
        MediaFileUtil.writeLength(mFilename, length);

        // A 1500 ms take returns path plus MD5 plus ".aud", while 1000 ms or a null or empty MD5
        // returns an empty string; writeLength has already run in both cases.
        if (length > 1200) { // 录音大于1.2秒才算有效
            String curFileName = mFilename;
            YCLog.debug(this, "current temp voice filename = %s", curFileName);
            String md5FileName = Md5.fileMd5(curFileName);
            if (md5FileName != null && md5FileName.length() != 0) {
                return getVoicePath(filepath, md5FileName + VOICE_EXT);//加上后缀.aud
            }
        }
        return "";
    }
    
    /**
     * 我们增加两个静态变量sStart/sStop为的是在一次录音过程中保证：
     * 1. 只能活跃有一个recorder
     * 2. 用户所有的开始/停止录音操作，如果当前有活跃的recorder就只做一次，不去break，也不去queue
     * 当然这样做就是为了尽可能的保证：
     * 1. Stop操作能完全stop
     * 2. Start操作尽可能的快
     */
    private static final AtomicBoolean sStart = new AtomicBoolean();
    private static final AtomicBoolean sStop = new AtomicBoolean();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    public static boolean isRecordStarted() {
    	return sStart.get();
    }



    /**
     * id is ignored and only the volume is forwarded.
     */
    private static void postAudioRecorderProcessEvent(Object objWeakRef, int id, float volume) {
		FileRecorder record = (FileRecorder)objWeakRef;
        if(record != null) {
        	record.updateVolume(volume);
        }		
	}
    
    /**
     * Stores the reason and duration, then reports RECORDER_FULL directly on the calling thread
     * rather than through sMainHandler.
     */
    private void setStop(int reason, int duration) {
        YCLog.debug(this, "SetStop errCode %d duration %d", reason, duration);
        mStopReason = reason;
        mRecDuration = duration;
        if (mCb != null) {
	        mCb.onRecordEvent(RECORDER_FULL, mUid, -1, "");
        }
    }

    private void updateVolume(final float volume) {
        YCLog.debug(this, "Update volume " + volume);
	    if (mCb != null) {
	    	sMainHandler.post(new Runnable() {
	    		public void run() {
			        // mCb is read when the runnable runs, not when it is posted; a volume of 0.42
			        // is reported as 42.
			        mCb.onVolumeUpdate((int)(volume * 100.0F));
	    		}
	    	});
	    }
	}

	private static void postAudioRecorderStopEvent(Object objWeakRef, int errCode, int duration) {
		FileRecorder record = (FileRecorder)objWeakRef;
        if(record != null) {
        	record.setStop(errCode, duration);
        }		
	}
}
