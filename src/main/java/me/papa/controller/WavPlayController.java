package me.papa.controller;

import android.text.TextUtils;

import java.io.File;

import me.papa.audio.player.WavPlayer;
import me.papa.audio.player.WavPlayer.WavPlayListener;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.AudioProgressListener;
import me.papa.service.AudioProgressWatcher;
import me.papa.service.SensorController;
import me.papa.service.SensorController.SwitchStreamListener;
import me.papa.utils.AudioHelper.AudioFocus;
import me.papa.utils.AudioHelper.State;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;

/**
 * Singleton that drives one WavPlayer through prepare, play, pause and stop. It also tracks audio
 * focus and sensor registration next to the playback state.
 */
public class WavPlayController implements WavPlayListener, AudioFocusable,
        AudioProgressListener, SwitchStreamListener {
    private static WavPlayController instance;
    private WavPlayer player;

    private int position;
    private int duration;
    private int seekPosition;

    private long rangeStart;
    private long rangeEnd;
    private String path;
    private State state;
    private AudioFocus audioFocus;

    private SensorController sensor;
    private AudioProgressWatcher progressWatcher;

    private AudioFocusHelper focusHelper;
    private AudioProcessListener processListener;

    /**
     * Update player state based on whether we currently have audio focus and whether we are currently playing
     */
    private void updatePlayback() {
        // The stored range is pushed before every start or resume, because a reused player is not
        // given it again after reset.
        player.setRange(rangeStart, rangeEnd);
        if (audioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we
            // have to pause if we are playing.
            if (player.isPlaying()) {
                progressWatcher.pausePlay();
                player.pausePlay();
            }
        } else {
            if (audioFocus == AudioFocus.NoFocusCanDuck) {
                // Ducking keeps playback running at one tenth volume instead of pausing.
                player.setVolume(0.1f, 0.1f); // we'll be relatively quiet
            }
            else {
                player.setVolume(1.0f, 1.0f);
            }
            // A player not reporting playing is started fresh. Resume is reached only when
            // isPlaying and isPaused are both true.
            if (!player.isPlaying()) {
                // Zero means play from the beginning; otherwise seek to the position captured by
                // prepareTrack.
                if (seekPosition != 0) {
                    player.seekTo(seekPosition);
                }
                progressWatcher.startPlay();
                player.startPlay();
                state = State.Playing;
            }
            else if (player.isPaused()) {
                progressWatcher.startPlay();
                player.resumePlay();
                state = State.Playing;
            }
        }
    }

    /**
     * @param mediaPath: specified wav path
     */
    private void preparePlayer(String mediaPath, long size) {
        if (player == null) {
            player = new WavPlayer(
                    mediaPath, size
            );
            player.setRange(rangeStart, rangeEnd);
            player.setWavPlayListener(this);
        }
        else {
            player.reset(mediaPath, size);
            if (seekPosition != 0) {
                player.release();
            }
        }
    }

    private void prepareTrack(String mediaPath, long size, boolean isInquiry) {
        state = State.Stopped;
        seekPosition = 0;
        // An inquiry restart captures the current position before the reset so playback continues
        // there. Any other start plays from the beginning.
        if ((player != null) && isInquiry) {
            seekPosition = player.getCurrentPosition();
        }
        // create or reset the player
        preparePlayer(mediaPath, size);
        // Playback actually begins in onWavPrepared; Preparing lets pause act before then.
        state = State.Preparing;
        player.prepareAsync();
    }

    private void beginPlayback(boolean isInquiry, long size, String mediaPath) {
        if (mediaPath != null) {
            boolean changed = false;
            // Paths are compared ignoring case, so one that differs only in case counts as the
            // same track.
            if (!StringUtils.equalsIgnoreCase(mediaPath, this.path)) {
                path = mediaPath;
                changed = true;
            }

            if (focusHelper == null) {
                // Without Froyo no focus helper is created, so focus is assumed and request and
                // abandon do nothing.
                if (Utils.hasFroyo()) {
                    focusHelper = new AudioFocusHelper(this);
                }
                else {
                    audioFocus = AudioFocus.Focused;
                }
            }

            requestAudioFocus();

            if (sensor != null) {
                sensor.registerAccelerometerSensorListener();
            }

            // Only an unchanged path in Paused state resumes in place. Every other case, including
            // Stopped after completion, prepares the file again.
            if ((state == State.Paused) && !changed) {
                // Same path while paused: just resume the current player
                updatePlayback();
            }
            else {
                // Otherwise prepare the player for the path
                prepareTrack(mediaPath, size, isInquiry);
            }
        }
    }

    private void releaseAndStop() {
        if (player != null) {
            player.release();
        }

        stopPlayback();
    }

    private void stopPlayback() {
        state = State.Stopped;

        abandonAudioFocus();
        if (progressWatcher != null) {
            progressWatcher.stopPlay();
        }

        if (sensor != null) {
            sensor.unregisterSensorListener();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Request audio focus if not already focused
     */
    private void requestAudioFocus() {
        // A failed request leaves the previous focus value, so updatePlayback may then duck or
        // pause.
        if ((audioFocus != AudioFocus.Focused) &&
                (focusHelper != null) &&
                focusHelper.requestFocus()) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Abandon audio focus
     */
    private void abandonAudioFocus() {
        // Focus is marked lost only when abandoning succeeds; otherwise it stays Focused.
        if ((audioFocus == AudioFocus.Focused) &&
                (focusHelper != null) &&
                focusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Get singleton instance of WavPlayController
     * @return WavPlayController instance
     */
    public static synchronized WavPlayController getInstance() {
        if (instance == null) {
             instance = new WavPlayController();
        }

        return instance;
    }

    /**
     * Destroy current player
     */
    public void destroy() {
        // Unlike stop, this reports onCompletePlay and drops the player.
        state = State.Stopped;

        if (progressWatcher != null) {
            progressWatcher.stopPlay();
        }

        if (sensor != null) {
            sensor.unregisterSensorListener();
        }

        if (processListener != null) {
            processListener.onCompletePlay();
        }

        releasePlayer();
        abandonAudioFocus();
    }

    /**
     * Get duration of the audio
     * @return duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Judge if current status are paused
     * @return true if paused or false
     */
    public boolean isPaused() {
        return this.state == State.Paused;
    }

    @Override
    public void onGainedAudioFocus() {
        audioFocus = AudioFocus.Focused;
        // Regaining focus while Playing does not restart the player. It marks the state Paused so
        // the next start with the same path resumes.
        if (state == State.Playing) {
            // Mark the playback as paused
            state = State.Paused;
            if (processListener != null) {
                this.processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Only pause, if current status are playing
        if (state == State.Playing) {
            // Focus loss is recorded only while Playing, and the state stays Playing after the
            // pause.
            audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
            if (player != null) {
                this.player.pausePlay();
            }

            if (processListener != null) {
                this.processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onPause() {
        // Do nothing, just as a callback interface
    }

    @Override
    public void onProgress() {
        if (player != null) {
            this.position = this.player.getCurrentPosition();
            // A position of zero is never reported to the listener.
            if ((processListener != null) && (this.position != 0)) {
                this.processListener.onProgress(position);
            }
        }
    }

    @Override
    public void onStart() {
        if (processListener != null) {
            this.processListener.onStartPlay();
        }

        // SensorController is a shared singleton that SpeexPlayController also registers with, so
        // the listener is taken back on each start.
        this.sensor.setSwitchStreamListener(this);
    }

    @Override
    public void onStop() {
        this.position = 0;
        if (processListener != null) {
            this.processListener.onStopPlay();
        }
    }

    @Override
    public void onSwitchStreamPlay(boolean playOffSpeaker) {
        // Do nothing, just as a callback interface
    }

    @Override
    public void onWavCompletion(WavPlayer player) {
        // Cleared so the next preparation starts at the beginning.
        seekPosition = 0;
        releaseAndStop();
    }

    @Override
    public void onWavError(WavPlayer player) {
        releaseAndStop();
        // This also nulls the field, so the next start builds a new WavPlayer.
        releasePlayer();
    }

    @Override
    public void onWavPrepared(WavPlayer player) {
        // Exceptions here are printed and swallowed, leaving the state at Preparing.
        try {
            // when prepared, start playback
            this.position = 0;
            this.duration = player.getDuration();
            updatePlayback();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause current playing stream
     */
    public void pause() {
        try {
            // During Preparing, resources are let go, but the state becomes Paused only if the
            // player is already playing.
            if ((state == State.Playing) || (state == State.Preparing)) {
                // Let go of all resources...
                abandonAudioFocus();
                progressWatcher.pausePlay();

                if (sensor != null) {
                    sensor.unregisterSensorListener();
                }

                if (processListener != null) {
                    processListener.onPausePlay();
                }

                if ((player != null) && player.isPlaying()) {
                    // Cleared because resume continues from the player's own position; a saved
                    // seek is only used by a fresh start.
                    seekPosition = 0;
                    player.pausePlay();
                    state = State.Paused;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Register audio process listener
     */
    public void registerProcessListener(AudioProcessListener listener) {
        processListener = listener;
    }

    /**
     * Reset duration of the audio
     * @param duration duration of the audio
     */
    public void setDuration(int duration) {
        // Overwritten by the player's duration the next time a track is prepared.
        this.duration = duration;
    }

    /**
     * Set play range of the current player
     * @param start range start
     * @param end range end
     */
    public void setWavPlayerRange(long start, long end) {
        // The range is stored as well, so the next updatePlayback keeps it. Before the first
        // player exists only the stored range changes.
        this.rangeStart = start;
        this.rangeEnd   = end;
        if (player != null) {
            player.setRange(start, end);
        }
    }

    /**
     * Start play specified wav file
     * @param   length
     * @param   fullPath
     */
    public void start(long length, String fullPath) {
        this.rangeStart = 0;
        // The range spans the whole file, from 0 to length, the same value passed as size.
        this.rangeEnd   = length;
        beginPlayback(false, length, fullPath);
    }

    /**
     * Play wav by specified full path, and start play from beginning
     * @param fullPath wav full path
     */
    public void start(String fullPath) {
        if (!TextUtils.isEmpty(fullPath)) {
            File f = new File(fullPath);
            // An empty path or a missing file is ignored without any callback.
            if (f.exists()) {
                start(f.length(), fullPath);
            }
        }
    }

    /**
     * Play wav by specified full path, with range
     * @param path      wav full path
     * @param start     range start
     * @param end       range end
     */
    public void start(String path, long start, long end) {
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                rangeStart = start;
                rangeEnd   = end;
                beginPlayback(false, f.length(), path);
            }
        }
    }

    /**
     * Stop current play,
     * similar as process pause
     */
    public void stop() {
        // The state becomes Stopped even when idle. Focus, watcher and sensor are released only
        // while the player is playing.
        state = State.Stopped;

        if ((player != null) && player.isPlaying()) {
            abandonAudioFocus();
            progressWatcher.stopPlay();

            if (sensor != null) {
                sensor.unregisterSensorListener();
            }

            player.stopPlay();
        }
    }

    /**
     * Unregister audio process listener
     */
    public void unregisterProcessListener(AudioProcessListener listener) {
        // Clears only when the given listener is the registered one.
        if (processListener == listener) {
            processListener = null;
        }
    }

    private WavPlayController() {
        sensor = SensorController.getInstance();
        sensor.setSwitchStreamListener(this);
        progressWatcher = new AudioProgressWatcher(this);
    }
}
