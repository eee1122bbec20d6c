package me.papa.controller;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.audio.player.SpeexPlayer;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.AudioProgressListener;
import me.papa.listener.SpeexPlayListener;
import me.papa.service.AudioProgressWatcher;
import me.papa.service.SensorController;
import me.papa.service.SensorController.SwitchStreamListener;
import me.papa.utils.AudioHelper.AudioFocus;
import me.papa.utils.AudioHelper.State;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;

/**
 * Singleton that drives one SpeexPlayer through prepare, play, pause and stop. It also tracks
 * audio focus and sensor registration next to the playback state.
 */
public class SpeexPlayController implements AudioFocusable,
        AudioProgressListener, SpeexPlayListener,
        SwitchStreamListener {
    private static SpeexPlayController instance;
    private SpeexPlayer player;
    private Context context;

    private int position;
    private long duration;
    private int currentPart;
    private int currentSegment;

    private String path;
    private State state;
    private AudioFocus audioFocus;
    private long rangeStart;
    private long rangeEnd;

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
                player.pause();
            }
        } else {
            if (audioFocus == AudioFocus.NoFocusCanDuck) {
                // Ducking keeps playback running at one tenth volume instead of pausing.
                player.setVolume(0.1f, 0.1f); // we'll be relatively quiet
            }
            else {
                player.setVolume(1.0f, 1.0f);
            }
            // A player that does not report playing is started fresh. Resume is reached only when
            // isPlaying and isPaused are both true.
            if (!player.isPlaying()) {
                // Both zero means play from the beginning; otherwise seek to the part and segment
                // captured by prepareTrack.
                if ((this.currentPart != 0) || (this.currentSegment != 0)) {
                    player.seekTo(this.currentPart, this.currentSegment);
                }
                progressWatcher.startPlay();
                player.start();
                state = State.Playing;
            }
            else if (player.isPaused()) {
                progressWatcher.startPlay();
                player.resume();
                state = State.Playing;
            }
        }
    }

    /**
     * @param mediaPath: specified speex path
     */
    private void preparePlayer(String mediaPath, long size) {
        if (player == null) {
            player = new SpeexPlayer(
                    mediaPath, size
            );

            player.setRange(rangeStart, rangeEnd);
            player.setSpeexPlayListener(this);
        }
        else {
            player.reset(mediaPath, size);
            if ((this.currentPart != 0) || (this.currentSegment != 0)) {
                player.release();
            }
        }
    }

    private void prepareTrack(String mediaPath, long size, boolean isInquiry) {
        state = State.Stopped;
        this.currentPart    = 0;
        this.currentSegment = 0;
        // An inquiry restart captures the current part and segment before the reset, so playback
        // continues from there. Any other start plays from the beginning.
        if ((player != null) && isInquiry) {
            this.currentPart    = player.getCurrentPart();
            this.currentSegment = player.getCurrentSegment();
        }

        // create or reset the player
        preparePlayer(mediaPath, size);
        // Playback actually begins in onSpeexPrepared; Preparing lets processPauseRequest act
        // before then.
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
                // Without Froyo no focus helper is created, so focus is simply assumed and request
                // and abandon do nothing.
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
     * Get singleton instance of SpeexPlayController
     * @return SpeexPlayController instance
     */
    public static synchronized SpeexPlayController getInstance() {
        // Synchronized so concurrent first calls still create a single instance.
        if (instance == null) {
             instance = new SpeexPlayController(AppContext.getContext());
        }

        return instance;
    }

    /**
     * Destroy current player
     */
    public void destroy() {
        // Unlike stop, this reports onCompletePlay and drops the player, so the next start creates
        // a new one.
        this.state = State.Stopped;
        if (this.progressWatcher != null) {
            this.progressWatcher.stopPlay();
        }

        if (this.sensor != null) {
            this.sensor.unregisterSensorListener();
        }

        if (this.processListener != null) {
            this.processListener.onCompletePlay();
        }

        releasePlayer();
        abandonAudioFocus();
    }

    /**
     * Get duration of the audio
     * @return duration
     */
    public long getDuration() {
        return this.duration;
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
        // the next start with the same path resumes through updatePlayback.
        if (state == State.Playing) {
            // Mark the playback as paused
            state = State.Paused;
            if (this.processListener != null) {
                this.processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Only pause, if current status are playing
        if (state == State.Playing) {
            // Focus loss is recorded only while Playing, and the state itself stays Playing after
            // the pause.
            audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
            if (this.player != null) {
                this.player.pause();
            }

            if (this.processListener != null) {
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
        if (this.player != null) {
            this.position = this.player.getCurrentPosition();
            // A position of zero is never reported to the listener.
            if ((this.processListener != null) && (this.position != 0)) {
                this.processListener.onProgress(this.position);
            }
        }
    }

    @Override
    public void onSpeexCompletion(SpeexPlayer player) {
        // Cleared so the next preparation starts at the beginning instead of seeking.
        this.currentPart = 0;
        this.currentSegment = 0;
        releaseAndStop();
    }

    @Override
    public void onSpeexError(SpeexPlayer player) {
        releaseAndStop();
        // This also nulls the field, so the next start builds a new SpeexPlayer rather than
        // resetting this one.
        releasePlayer();
    }

    @Override
    public void onSpeexPrepared(SpeexPlayer player) {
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

    @Override
    public void onStart() {
        if (this.processListener != null) {
            this.processListener.onStartPlay();
        }

        // SensorController is a shared singleton that WavPlayController also registers with, so
        // the listener is taken back on each start.
        this.sensor.setSwitchStreamListener(this);
    }

    @Override
    public void onStop() {
        this.position = 0;
        if (this.processListener != null) {
            this.processListener.onStopPlay();
        }
    }

    @Override
    public void onSwitchStreamPlay(boolean playOffSpeaker) {
        // Do nothing, just as a callback interface
    }

    /**
     * Process request for pause
     */
    public void processPauseRequest() {
        try {
            // During Preparing, focus, watcher and sensor are let go, but the state becomes Paused
            // only if the player is already playing.
            if ((state == State.Playing) || (state == State.Preparing)) {
                // Let go of all resources...
                abandonAudioFocus();
                progressWatcher.pausePlay();

                if (this.sensor != null) {
                    this.sensor.unregisterSensorListener();
                }

                if (this.processListener != null) {
                    this.processListener.onPausePlay();
                }

                if ((player != null) && player.isPlaying()) {
                    player.pause();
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
    public void registerAudioProcessListener(AudioProcessListener listener) {
        this.processListener = listener;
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
    public void setSpeexPlayerRange(long start, long end) {
        // The range is stored as well, so the next updatePlayback keeps it. Before the first
        // player exists only the stored range changes.
        this.rangeStart = start;
        this.rangeEnd   = end;
        if (this.player != null) {
            this.player.setRange(start, end);
        }
    }

    /**
     * Start play specified speex file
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
     * Play speex by specified full path, and start play from beginning
     * @param fullPath speex full path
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
     * Play speex by specified full path, with range
     * @param path      speex full path
     * @param start     range start
     * @param end       range end
     */
    public void start(String path, long start, long end) {
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                this.rangeStart = start;
                this.rangeEnd   = end;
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

            player.stop();
        }
    }

    /**
     * Unregister audio process listener
     */
    public void unregisterAudioProcessListener(AudioProcessListener listener) {
        // Clears only when the given listener is the registered one, so an older caller cannot
        // remove a newer listener.
        if (this.processListener == listener) {
            this.processListener = null;
        }
    }

    private SpeexPlayController(Context context) {
        this.context = context;
        this.sensor = SensorController.getInstance();
        this.sensor.setSwitchStreamListener(this);
        this.progressWatcher = new AudioProgressWatcher(this);
    }
}
