/*
 * Turns play, pause and stop requests into listener callbacks delivered through a Handler, and
 * while playing calls onProgress about every 10 ms. Each public method first drops pending
 * messages of the other states and then posts its own, so only the latest request reaches the
 * listener. START calls onStart and then begins the PROGRESSING loop; pausePlay, stopPlay and
 * clear end that loop by removing PROGRESSING.
 */
package me.papa.service;

import android.os.Handler;
import android.os.Message;

import me.papa.listener.AudioProgressListener;

public class AudioProgressWatcher {

    private static final int START = 0;
    private static final int PROGRESSING = 1;
    private static final int PAUSE = 2;
    private static final int STOP = 3;

    private AudioProgressListener listener;

    /**
     * Created without a Looper argument, so the Handler is bound to the thread that constructs the
     * watcher; that thread needs a Looper, and every listener callback runs on it.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    if (listener != null) {
                        listener.onStart();
                    }
                    progressHandler.sendEmptyMessage(PROGRESSING);
                    break;
                case PROGRESSING:
                    // Dropping any pending PROGRESSING first keeps a single loop alive even when
                    // START arrives while a loop is already running.
                    progressHandler.removeMessages(PROGRESSING);
                    // Reschedules itself every 10 ms until pausePlay, stopPlay or clear removes
                    // PROGRESSING, also when the listener calls one of them from onProgress.
                    progressHandler.sendEmptyMessageDelayed(PROGRESSING, 10);
                    if (listener != null) {
                        listener.onProgress();
                    }
                    break;
                case PAUSE:
                    if (listener != null) {
                        listener.onPause();
                    }
                    break;
                case STOP:
                    if (listener != null) {
                        listener.onStop();
                    }
                    break;
            }
        }
    };

    public AudioProgressWatcher(AudioProgressListener listener) {
        this.listener = listener;
        progressHandler.getLooper();
    }

    public void clear() {
        progressHandler.removeMessages(START);
        progressHandler.removeMessages(PAUSE);
        progressHandler.removeMessages(STOP);
        progressHandler.removeMessages(PROGRESSING);
    }

    public void pausePlay() {
        progressHandler.removeMessages(START);
        progressHandler.removeMessages(PAUSE);
        progressHandler.removeMessages(STOP);
        progressHandler.removeMessages(PROGRESSING);
        progressHandler.sendEmptyMessage(PAUSE);
    }

    /**
     * PROGRESSING is left pending here; the PROGRESSING case removes the queued tick before
     * posting the next one, so a second start does not double the tick rate.
     */
    public void startPlay() {
        progressHandler.removeMessages(START);
        progressHandler.removeMessages(PAUSE);
        progressHandler.removeMessages(STOP);
        progressHandler.sendEmptyMessage(START);
    }

    public void stopPlay() {
        progressHandler.removeMessages(START);
        progressHandler.removeMessages(PAUSE);
        progressHandler.removeMessages(STOP);
        progressHandler.removeMessages(PROGRESSING);
        progressHandler.sendEmptyMessage(STOP);
    }
}
