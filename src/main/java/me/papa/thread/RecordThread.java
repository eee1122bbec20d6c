/*
 * Captures microphone audio into encoded output files and reports progress through a
 * RecordButtonTouchCallback. run() takes the shared AudioRecord and creates the .spx file, plus a
 * .wav file when RecordUtil asks for one. It starts a WavFileWriter on its own thread, then reads
 * one encoder frame at a time, reporting peak volume and queuing each frame to the writer.
 * setRecording(false) ends the loop; the thread then stops the recorder, switches the writer off
 * and joins it, and calls onRecordFinish only if needPublish is still set. The static lock guards
 * needPublish and the recording flag, and onFinished fires on every exit path.
 */
package me.papa.thread;

import android.content.Context;
import android.media.AudioRecord;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import me.papa.audiorecorder.SingletonAudioRecorder;
import me.papa.listener.RecordButtonTouchListener.RecordButtonTouchCallback;
import me.papa.model.RecordInfo;
import me.papa.speex.JSpeexWriter;
import me.papa.utils.FileUtils;
import me.papa.utils.RecordUtil;

/**
 * 按下录音按钮开始, 至松开为止, 录制的语音流程
 * <p/>
 * 1. 初始化写文件线程 2. 循环读取语音信息
 */
public class RecordThread extends Thread {

    /**
     * Static, so one monitor is shared by every RecordThread instance for needPublish and the
     * recording flag.
     */
    private static final Object lock = new Object();
    // 用于通知录音过程中音量改变.
    int               currentVolume;
    long                startTime;
    int                 frameCount;
    RecordButtonTouchCallback callback;
    /**
     * 是否需要通知音量改变.
     */
    boolean             needChangeVolume;
    private AudioRecord            audioRecord;
    // 是否需要退出录音.
    private AtomicBoolean exiting     = new AtomicBoolean(false);
    private Context        context;
    private boolean        needPublish;
    private RecordInfo     info;
    private int            touchPointX;
    private int            touchPointY;
    /**
     * Used only as a monitor: the read loop waits on it and setRecording notifies on it.
     */
    private byte[] buffer = new byte[0];

    /**
     * Only stores the context and callback and creates a fresh RecordInfo; nothing is opened until
     * run.
     */
    public RecordThread(Context context, RecordButtonTouchCallback cb) {
        this.context = context;
        this.callback = cb;
        this.info = new RecordInfo();
    }

    private void notifyFinished() {
        callback.onFinished();
    }

    /**
     * Error code 1 and a cleared needPublish make run() skip onRecordFinish when the failure comes
     * before that call, while the finally block still reaches onFinished.
     */
    final void handleError(Exception e) {
        info.setErrorCode(1);
        setNeedPublish(false);
        e.printStackTrace();
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public int getErrorCode() {
        return info.getErrorCode();
    }

    /**
     * 是否已经退出.
     */
    public boolean isExit() {
        return exiting.get();
    }

    public boolean isNeedPublish() {
        synchronized (lock) {
            return needPublish;
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return info.isRecording();
        }
    }

    @Override
    public void run() {
        super.run();

        // The loop condition needs recording true to be entered at all, so the flag is set before
        // anything else.
        setRecording(true);
        setNeedPublish(true);
        exiting.set(false);

        try {
            audioRecord = (audioRecord != null) ? audioRecord : SingletonAudioRecorder.getInstance();
            // An uninitialized recorder skips the whole session: no files, no writer and no
            // onRecordStart; the else branch releases it and only onFinished is called.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                if (RecordUtil.isNeedWriteWavFile()) {
                    File file = FileUtils.createFile(context, ".wav");
                    info.setRawFilePath(file.getPath());
                }
                File file = FileUtils.createFile(context, ".spx");
                info.setProcessedFilePath(file.getPath());
                info.setProcessedFileName(file.getName());

                // The writer's constructor sets JSpeexWriter.frameSize from its encoder, so the
                // frame-sized data array below must be allocated after it.
                WavFileWriter writer = new WavFileWriter(
                        info.getRawFilePath(), info.getProcessedFilePath());
                // 启动写文件线程.
                Thread writerThread = new Thread(writer);
                // Encoding is switched on before the thread starts; otherwise the writer's loop
                // could see false, drain an empty queue and close its files at once.
                writer.setEncoding(true);
                writerThread.start();
                // 读取数据的缓存.
                short[] data = new short[JSpeexWriter.frameSize];

                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
                frameCount = 0;

                new Thread(new RecordingWatcher(this, (byte) 0)).start();

                callback.onRecordStart(info);

                // read audio data
                while (isRecording() && !isExit()) {

                    // The loop condition was checked without this monitor, so recording may have
                    // turned false in between; waiting here pairs with setRecording's notifyAll,
                    // which changes the flag while holding the same monitor.
                    synchronized (buffer) {
                        try {
                            if (!isRecording()) {
                                buffer.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (isExit()) {
                        // 需要结束了.
                        break;
                    }

                    // Reads at most one encoder frame of 16-bit samples; error codes and
                    // zero-length reads are dropped without touching the volume or the writer.
                    int length = audioRecord.read(data, 0, JSpeexWriter.frameSize);
                    if (length != AudioRecord.ERROR
                            && length != AudioRecord.ERROR_BAD_VALUE
                            && length != AudioRecord.ERROR_INVALID_OPERATION
                            && length > 0) {
                        // 用于统计音量大小.
                        float mVolume = 0;
                        // 取PCM值的最大值
                        for (int i = 0; i < length; i++) {
                            if (data[i] > mVolume) {
                                mVolume = data[i];
                            }
                        }

                        // The peak positive sample divided by 2340 gives a 0 to 14 scale: a peak
                        // of 23400 gives 10, and the largest short, 32767, gives 14.
                        mVolume = mVolume / 2340;
                        // Volume reports are opt-in through setNeedChangeVolume; without it
                        // currentVolume is left as it was.
                        if (needChangeVolume
                                && currentVolume != mVolume) {
                            currentVolume = (int) mVolume;
                            callback.onVolumeChanged(currentVolume);
                        }

                        // 把录音数据写入到临时文件.
                        writer.pushData(data, length);
                    }
                }

                // Measured from just after startRecording to loop exit, so time spent stopping the
                // recorder and draining the writer is not counted.
                info.setDuration(System.currentTimeMillis() - startTime);
                // A failure in stop goes through handleError, which clears needPublish and so
                // suppresses onRecordFinish below.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        audioRecord.stop();
                    } catch (Exception e) {
                        handleError(e);
                    }
                }

                // Tells the writer to drain its queue and close its files, and waits for the writer
                // thread to end before onRecordFinish fires.
                writer.setEncoding(false);
                writerThread.join();

                // Checked only after the writer thread has ended, so the callback sees the info
                // once all queued frames were processed.
                if (needPublish) {
                    callback.onRecordFinish(info, touchPointX, touchPointY);
                }
            } else {
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            // Runs on every path, including an uninitialized recorder and exceptions, so
            // onFinished is the one callback that follows every run.
            notifyFinished();
        }
    }

    public void setCurrentVolume(int mVolume) {
        this.currentVolume = mVolume;
    }

    public void setNeedChangeVolume(boolean needChangeVolume) {
        this.needChangeVolume = needChangeVolume;
    }

    public void setNeedPublish(boolean needPublish) {
        synchronized (lock) {
            this.needPublish = needPublish;
        }
    }

    public void setRecording(boolean recording) {
        // Lock order is buffer then lock, the same order run() uses when it calls isRecording()
        // inside the buffer monitor; taking them in the other order here could deadlock.
        synchronized (buffer) {
            synchronized (lock) {
                this.info.setRecording(recording);
            }
            buffer.notifyAll();
        }
    }

    public void setTouchPointX(int touchPointX) {
        this.touchPointX = touchPointX;
    }

    public void setTouchPointY(int touchPointY) {
        this.touchPointY = touchPointY;
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call; this override ignores any
     * call once the thread has left the NEW state.
     */
    @Override
    public void start() {
        if (this.getState() == Thread.State.NEW) {
            super.start();
        }
    }
}
