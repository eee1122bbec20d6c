package me.papa.utils;

import android.os.SystemClock;

/**
 * Measures how long playback takes to start: from the tap (StartClick) to the first sound
 * (StartPlay). Each measured wait is logged under the tag "PlayLog", marked as streamed or
 * short audio.
 */
public class PlayLog {
    private static final String TAG = "PlayLog";

    public enum AudioPlayType {
        StartClick, StartPlay
    }

    private static PlayLog instance;

    private long clickTime = -1;
    private boolean longAudio;
    private long lastStartDelay = -1;

    public static synchronized PlayLog getInstance() {
        if (instance == null) {
            instance = new PlayLog();
        }
        return instance;
    }

    public synchronized void appendAction(AudioPlayType type) {
        long now = SystemClock.elapsedRealtime();
        switch (type) {
            case StartClick:
                clickTime = now;
                longAudio = false;
                break;
            case StartPlay:
                if (clickTime >= 0) {
                    lastStartDelay = now - clickTime;
                    Log.d(TAG, (longAudio ? "stream" : "short") + " audio started after " + lastStartDelay + " ms");
                    clickTime = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks the audio of the last tap as streamed (long) audio or not.
     */
    public synchronized void checkIsLongAudio(boolean streamAudio) {
        longAudio = streamAudio;
    }
}
