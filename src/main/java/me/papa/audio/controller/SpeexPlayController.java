/*
 * Plays one Speex file at a time through a single SpeexPlayer while handling audio focus, a
 * progress watcher and a sensor listener. A start call passes through startPlayback, which records
 * the path, requests focus and registers the sensor, then either resumes a paused track of the
 * same path through applyPlayState or prepares a new one; onSpeexPrepared later calls
 * applyPlayState to begin playback. The state, focus, range and saved part/segment fields are
 * shared by all of these steps. Player callbacks are forwarded to the one registered
 * AudioProcessListener.
 */
package me.papa.audio.controller;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.player.SpeexPlayer;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.AudioProgressListener;
import me.papa.listener.SpeexPlayListener;
import me.papa.service.AudioProgressWatcher;
import me.papa.service.SensorController;
import me.papa.utils.AudioHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class SpeexPlayController implements AudioFocusable, AudioProgressListener, SpeexPlayListener, SensorController.SwitchStreamListener {

    private static SpeexPlayController instance;
    private Context context;
    private SensorController sensorController;
    private SpeexPlayer player;
    /**
     * Null before the first start; Preparing while prepareAsync runs, then Playing or Paused, and
     * Stopped after stop, completion, error or destroy.
     */
    private AudioHelper.State state;
    /**
     * Together with currentSegment, the saved resume position; zero in both means no seek.
     */
    private int currentPart;
    private int currentSegment;
    private String path;
    /**
     * Overwritten from the player on each prepare; before that only setDuration writes it.
     */
    private long duration;
    private int progress;
    /**
     * start(String) sets this range to 0 and the file length, so a 3000-byte file gets 0..3000.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * Null until focus is first requested or lost; applyPlayState treats null like Focused and
     * plays at full volume.
     */
    private AudioHelper.AudioFocus audioFocus;
    private AudioFocusHelper focusHelper;
    private AudioProcessListener processListener;
    private AudioProgressWatcher progressWatcher;

    private SpeexPlayController(Context context) {
        this.context = context;
        sensorController = SensorController.getInstance(this.context);
        // Set again in onStart, so this controller keeps receiving stream switches after another
        // one has registered.
        sensorController.setSwitchStreamListener(this);
        // This controller is passed as the AudioProgressListener, so onProgress is what reports
        // the player's position.
        progressWatcher = new AudioProgressWatcher(this);
    }

    /**
     * The stored range is re-applied every time; setSpeexPlayerRange stores it too.
     */
    private void applyPlayState() {
        player.setRange(rangeStart, rangeEnd);
        // With focus lost and no ducking allowed, a playing track is paused and nothing new is
        // started.
        if (audioFocus == AudioHelper.AudioFocus.NoFocusNoDuck) {
            if (player.isPlaying()) {
                progressWatcher.pausePlay();
                player.pause();
            }
        } else {
            // Ducked focus plays at a tenth of full volume on both channels.
            if (audioFocus == AudioHelper.AudioFocus.NoFocusCanDuck) {
                player.setVolume(0.1f, 0.1f);
            } else {
                player.setVolume(1.0f, 1.0f);
            }
            if (!player.isPlaying()) {
                // Only a saved position causes a seek; a fresh track starts without one.
                if (currentPart != 0 || currentSegment != 0) {
                    player.seekTo(currentPart, currentSegment);
                }
                progressWatcher.startPlay();
                player.start();
                state = AudioHelper.State.Playing;
            } else if (player.isPaused()) {
                progressWatcher.startPlay();
                player.resume();
                state = AudioHelper.State.Playing;
            }
        }
    }

    private void initPlayer(String path, long duration) {
        if (player == null) {
            player = new SpeexPlayer(path, duration);
            player.setRange(rangeStart, rangeEnd);
            player.setSpeexPlayListener(this);
        } else {
            // Reuses the existing player for the new path and duration.
            player.reset(path, duration);
            // A saved part or segment makes a fresh player, which then gets the stored range and
            // this listener.
            if (currentPart != 0 || currentSegment != 0) {
                player.release();
                player = new SpeexPlayer(path, duration);
                player.setRange(rangeStart, rangeEnd);
                player.setSpeexPlayListener(this);
            }
        }
    }

    private void prepareTrack(String path, long duration, boolean completed) {
        state = AudioHelper.State.Stopped;
        currentPart = 0;
        currentSegment = 0;
        // completed is true only when called from onSwitchStreamPlay; then the live part and
        // segment are captured before initPlayer runs, so playback resumes where it was.
        if (player != null && completed) {
            currentPart = player.getCurrentPart();
            currentSegment = player.getCurrentSegment();
        }
        initPlayer(path, duration);
        // Remains Preparing until onSpeexPrepared calls applyPlayState.
        state = AudioHelper.State.Preparing;
        player.prepareAsync();
    }

    private void startPlayback(boolean completed, long duration, String path) {
        if (path != null) {
            boolean newFile;
            // The comparison ignores case, so "/a.SPX" after "/a.spx" counts as the same file and
            // may resume.
            if (StringUtils.equalsIgnoreCase(path, this.path)) {
                newFile = false;
            } else {
                newFile = true;
                this.path = path;
            }
            // The focus helper is built once. When Utils.hasFroyo() is false, focus is simply
            // marked held, and with no helper abandonAudioFocus never clears it.
            if (focusHelper == null) {
                if (Utils.hasFroyo()) {
                    focusHelper = new AudioFocusHelper(context, this);
                } else {
                    // no focus feature
                    audioFocus = AudioHelper.AudioFocus.Focused;
                }
            }
            requestAudioFocus();
            if (sensorController != null) {
                sensorController.registerAccelerometerSensorListener();
            }
            // Only a Paused track of the same path resumes; any other state, including Preparing,
            // prepares the file again.
            if (state == AudioHelper.State.Paused && !newFile) {
                applyPlayState();
            } else {
                prepareTrack(path, duration, completed);
            }
        }
    }

    /**
     * Keeps the released player object so that initPlayer can reset it later; releasePlayer is the
     * variant that drops the reference.
     */
    private void resetPlayer() {
        if (player != null) {
            player.release();
        }
        stopInternal();
    }

    private void stopInternal() {
        state = AudioHelper.State.Stopped;
        abandonAudioFocus();
        if (progressWatcher != null) {
            progressWatcher.stopPlay();
        }
        if (sensorController != null) {
            sensorController.unregisterSensorListener();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void requestAudioFocus() {
        // No request when focus is already held; a refused request leaves audioFocus unchanged.
        if (audioFocus != AudioHelper.AudioFocus.Focused) {
            if (focusHelper != null && focusHelper.requestFocus()) {
                audioFocus = AudioHelper.AudioFocus.Focused;
            }
        }
    }

    private void abandonAudioFocus() {
        // Focus counts as given up only when the helper confirms it.
        if (audioFocus == AudioHelper.AudioFocus.Focused) {
            if (focusHelper != null && focusHelper.abandonFocus()) {
                audioFocus = AudioHelper.AudioFocus.NoFocusNoDuck;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create one controller, bound to the application
     * context.
     */
    public static synchronized SpeexPlayController getInstance() {
        if (instance == null) {
            instance = new SpeexPlayController(AppContext.getContext());
        }
        return instance;
    }

    /**
     * Unlike stop, this reports onCompletePlay and drops the player, so the next start constructs
     * a new one.
     */
    public void destroy() {
        state = AudioHelper.State.Stopped;
        if (progressWatcher != null) {
            progressWatcher.stopPlay();
        }
        if (sensorController != null) {
            sensorController.unregisterSensorListener();
        }
        if (processListener != null) {
            processListener.onCompletePlay();
        }
        releasePlayer();
        abandonAudioFocus();
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPaused() {
        return state == AudioHelper.State.Paused;
    }

    @Override
    public void onGainedAudioFocus() {
        // When the state still reads Playing, it is switched to Paused and the listener is told,
        // but the player itself is not touched; a later start of the same path then goes through
        // applyPlayState.
        audioFocus = AudioHelper.AudioFocus.Focused;
        if (state == AudioHelper.State.Playing) {
            state = AudioHelper.State.Paused;
            if (processListener != null) {
                processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Reacts only while Playing; the state stays Playing while the player is paused, and the
        // recorded ducking choice decides the volume in applyPlayState.
        if (state == AudioHelper.State.Playing) {
            audioFocus = canDuck ? AudioHelper.AudioFocus.NoFocusCanDuck
                    : AudioHelper.AudioFocus.NoFocusNoDuck;
            if (player != null) {
                player.pause();
            }
            if (processListener != null) {
                processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onProgress() {
        if (player != null) {
            progress = player.getCurrentPosition();
            // A position of zero is not forwarded to the listener.
            if (processListener != null && progress != 0) {
                processListener.onProgress(progress);
            }
        }
    }

    @Override
    public void onSpeexCompletion(SpeexPlayer player) {
        // Clearing the position means the next start neither seeks nor rebuilds the player.
        currentPart = 0;
        currentSegment = 0;
        resetPlayer();
    }

    @Override
    public void onSpeexError(SpeexPlayer player) {
        // releasePlayer then nulls the reference, so the next start creates a fresh player.
        resetPlayer();
        releasePlayer();
    }

    @Override
    public void onSpeexPrepared(SpeexPlayer player) {
        try {
            progress = 0;
            // The player's duration replaces the file length that start passed in.
            duration = player.getDuration();
            applyPlayState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        if (processListener != null) {
            processListener.onStartPlay();
        }
        // Takes back the sensor switch callback each time playback starts.
        sensorController.setSwitchStreamListener(this);
    }

    @Override
    public void onStop() {
        progress = 0;
        if (processListener != null) {
            processListener.onStopPlay();
        }
    }

    @Override
    public void onSwitchStreamPlay(boolean speaker) {
        // Ignored in handset mode; otherwise the part and segment are saved and playback restarts
        // with completed set, which makes prepareTrack read the position again.
        if (!sensorController.isHandsetMode()) {
            if (speaker) {
                Toaster.toastShort(R.string.switch_to_loudspeaker);
            }
            currentPart = player.getCurrentPart();
            currentSegment = player.getCurrentSegment();
            startPlayback(true, duration, path);
        }
    }

    public void processPauseRequest() {
        try {
            // Acts only while Playing or Preparing. Focus, watcher, sensor and listener are
            // handled even when the player is not yet playing, but the state becomes Paused only
            // for a playing player. A pause during Preparing therefore leaves Preparing, and if
            // focus became NoFocusNoDuck, applyPlayState will not start the track once it is
            // prepared.
            if (state == AudioHelper.State.Playing || state == AudioHelper.State.Preparing) {
                abandonAudioFocus();
                progressWatcher.pausePlay();
                if (sensorController != null) {
                    sensorController.unregisterSensorListener();
                }
                if (processListener != null) {
                    processListener.onPausePlay();
                }
                if (player != null && player.isPlaying()) {
                    player.pause();
                    state = AudioHelper.State.Paused;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerAudioProcessListener(AudioProcessListener listener) {
        this.processListener = listener;
    }

    /**
     * The int widens to long; the next prepare overwrites it.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Changes the stored range and the live player. With no player only the stored range changes.
     */
    public void setSpeexPlayerRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        if (player != null) {
            player.setRange(rangeStart, rangeEnd);
        }
    }

    public void start(long duration, String path) {
        // Resets the range to the whole length before starting: start(3000, p) plays 0..3000.
        rangeStart = 0L;
        rangeEnd = duration;
        startPlayback(false, duration, path);
    }

    public void start(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                // The file length in bytes serves as both the duration and the range end.
                start(file.length(), path);
            }
        }
    }

    public void start(String path, long rangeStart, long rangeEnd) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                // A custom range, while the duration passed on is still the file length.
                this.rangeStart = rangeStart;
                this.rangeEnd = rangeEnd;
                startPlayback(false, file.length(), path);
            }
        }
    }

    public void stop() {
        // The state becomes Stopped even when nothing is playing, so a paused track is prepared
        // again on the next start instead of resumed; the teardown runs only for a playing player.
        state = AudioHelper.State.Stopped;
        if (player != null && player.isPlaying()) {
            abandonAudioFocus();
            progressWatcher.stopPlay();
            if (sensorController != null) {
                sensorController.unregisterSensorListener();
            }
            player.stop();
        }
    }

    public void unregisterAudioProcessListener(AudioProcessListener listener) {
        // Only the registered instance clears the slot, so an older listener cannot remove a newer
        // one.
        if (processListener == listener) {
            processListener = null;
        }
    }

}
