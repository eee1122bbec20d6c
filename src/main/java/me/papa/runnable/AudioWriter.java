/*
 * Plays queued 16-bit PCM chunks through a streaming AudioTrack on its own thread. putData copies
 * chunks into a synchronized queue, and run takes them from the head in order and writes each to a
 * track built on first use. run holds lock during each write, so release and stop cannot free the
 * track in the middle of one. Pausing is cooperative: pause only changes the state, and the thread
 * parks in waitWhilePaused on its next pass until resume or notifyWaitSyn sets Playing and
 * notifies. release sets the exit flag, wakes the thread and frees the track, and run always ends
 * by calling stop.
 */
package me.papa.runnable;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import me.papa.listener.AudioProcessListener;
import me.papa.model.WriteData;
import me.papa.recorder.AudioRecorder;
import me.papa.service.SensorController;
import me.papa.utils.AudioHelper.State;
import me.papa.utils.CollectionUtils;
import me.papa.utils.SaveReport;
import me.papa.utils.SendReport;

public class AudioWriter implements Runnable {
    private final byte[] lock = new byte[0];
    private AudioProcessListener listener;
    private AudioTrack audioTrack;
    private AtomicBoolean exitFlag = new AtomicBoolean(false);
    /**
     * The playback thread reads this without the lock, while pause changes it from other threads.
     */
    private State state = State.Stopped;
    private List<WriteData> buffer = Collections.synchronizedList(new LinkedList<WriteData>());

    /**
     * Built lazily on the first chunk, mono at the recorder's rate and format. A track that fails
     * to initialize is released and null is returned, so a later chunk builds it again.
     */
    private AudioTrack getOrCreateAudioTrack() {
        synchronized (lock) {
            if (audioTrack == null) {
                int bufferSize = AudioTrack.getMinBufferSize(AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT);
                audioTrack = new AudioTrack(SensorController.getInstance().getStream(), AudioRecorder.AUDIO_SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.AUDIO_FORMAT, bufferSize, AudioTrack.MODE_STREAM);
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.setStereoVolume(1, 1);
                    audioTrack.play();
                } else {
                    audioTrack.release();
                    audioTrack = null;
                }
            }
            return audioTrack;
        }
    }

    private void handleError(Throwable e) {
        SendReport.audioLogReport(e);
        SaveReport.crashLog(e);
        e.printStackTrace();
        if (listener != null) {
            listener.onStopPlay();
        }
    }

    private void waitWhilePaused() {
        synchronized (lock) {
            try {
                // Parks only when not Playing and not exiting, and pauses the track first so
                // buffered audio stops sounding.
                if (state != State.Playing && !isExit()) {
                    if (audioTrack != null) {
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            audioTrack.pause();
                        }
                    }
                    if (listener != null) {
                        listener.onPausePlay();
                    }
                    lock.wait();
                    // On waking, the track is restarted if needed, which also covers wakes from
                    // paths that did not call play themselves, such as the notifyAll in release.
                    if (audioTrack != null) {
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            int playState = audioTrack.getPlayState();
                            if (playState != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                handleError(e);
            }
        }
    }

    public void clearBuffer() {
        buffer.clear();
    }

    public AudioProcessListener getListener() {
        return listener;
    }

    public boolean isBufferFull() {
        // The queue counts as full at four or more chunks: 3 queued gives false and 4 gives true.
        return !CollectionUtils.isEmpty(buffer) && buffer.size() >= 4;
    }

    public boolean isExit() {
        return exitFlag.get();
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Sets Playing and notifies under the same lock that waitWhilePaused waits on, so the wake
     * cannot slip in between its state check and its wait.
     */
    public void notifyWaitSyn() {
        synchronized (lock) {
            state = State.Playing;
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.play();
                }
            }
            lock.notify();
        }
    }

    public void pause() {
        state = State.Paused;
    }

    /**
     * Copies the bytes so the caller may reuse its array; byteLen must fit within the WriteData
     * buffer, or arraycopy throws.
     */
    public void putData(byte[] data, int byteLen) {
        WriteData writeData = new WriteData();
        writeData.length = byteLen;
        System.arraycopy(data, 0, writeData.buffer, 0, byteLen);
        buffer.add(writeData);
    }

    public void release() {
        // The exit flag is set before the notify so the woken thread leaves its loop. The 50 ms
        // sleep lets it finish a write before the track is released under the lock.
        setExit(true);
        synchronized (lock) {
            lock.notifyAll();
        }
        if (audioTrack != null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (lock) {
                if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.release();
                }
                audioTrack = null;
            }
        }

    }

    public void resume() {
        state = State.Playing;
        notifyWaitSyn();
    }

    @Override
    public void run() {
        state = State.Playing;
        try {
            while (!isExit()) {
                if (buffer.size() > 0) {
                    // The chunk is dequeued before the lock is taken; the exit check inside the
                    // lock keeps a write from reaching a track that release is freeing.
                    WriteData writeData = buffer.remove(0);
                    synchronized (lock) {
                        if (!isExit()) {
                            AudioTrack track = getOrCreateAudioTrack();
                            if (track != null) {
                                track.write(writeData.buffer, 0, writeData.length);
                            }
                        }
                    }
                }
                waitWhilePaused();
            }
        } catch (Throwable e) {
            handleError(e);
        } finally {
            // stop runs on every exit path, leaving the state Stopped, and it clears the queue
            // when the track was initialized.
            stop();
        }
    }

    public void setExit(boolean exit) {
        exitFlag.set(exit);
    }

    public void setListener(AudioProcessListener listener) {
        this.listener = listener;
    }

    public void setStereoVolume(float v, float v2) {

    }

    public void setVolume(float left, float right) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(left, right);
        }
    }

    /**
     * Stops the track and drops queued chunks but keeps the track for reuse; only release frees
     * it.
     */
    public void stop() {
        synchronized (lock) {
            state = State.Stopped;
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    try {
                        audioTrack.stop();
                        clearBuffer();
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            }
        }
    }

}
