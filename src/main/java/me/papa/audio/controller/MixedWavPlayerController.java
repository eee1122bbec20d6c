/*
 * A single shared controller drives one MixedWavPlayer, which can be set up with a music path, a
 * filter name and files appended before or after the audio. The controller also ties in audio
 * focus, a sensor controller and a progress watcher. start records the path and requests focus. It
 * then either resumes a paused playback of the same path or resets the player and prepares it
 * asynchronously. onMixedWavPrepared then calls updatePlaybackState, which starts, resumes, pauses
 * or ducks the player according to the focus state. playState, seekPosition, position and duration
 * are shared between the public calls and the player, focus and sensor callbacks, and events go to
 * one registered AudioProcessListener.
 */
package me.papa.audio.controller;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.audio.player.MixedWavPlayer;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.AudioProgressListener;
import me.papa.service.AudioProgressWatcher;
import me.papa.service.SensorController;
import me.papa.utils.AudioHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class MixedWavPlayerController implements MixedWavPlayer.MixedWavPlayerListener,
        AudioFocusable, AudioProgressListener, SensorController.SwitchStreamListener {

    private Context context;
    /**
     * The controller's own view of playback, set ahead of the player: for example it is Preparing
     * while prepareAsync is pending.
     */
    private AudioHelper.State playState;
    private MixedWavPlayer player;
    private SensorController sensorController;
    private AudioProgressWatcher progressWatcher;

    /**
     * Null until focus is first requested; before Froyo no helper exists and focus is simply taken
     * as Focused.
     */
    private AudioHelper.AudioFocus audioFocus;
    private float volume = 1.0f;
    private String audioPath;
    private AudioProcessListener processListener;

    /**
     * A nonzero seekPosition makes updatePlaybackState seek before starting a stopped player.
     */
    private int duration, position, seekPosition;

    private AudioFocusHelper focusHelper;
    private static MixedWavPlayerController instance;

    private MixedWavPlayerController(Context context) {
        this.context = context;
        sensorController = SensorController.getInstance(this.context);
        sensorController.setSwitchStreamListener(this);
        progressWatcher = new AudioProgressWatcher(this);
    }

    /**
     * With NoFocusNoDuck a playing player is only paused. Otherwise the volume is 0.1 when ducking
     * and 1.0 otherwise (including a null focus), then a stopped player starts and a paused one
     * resumes.
     */
    private void updatePlaybackState() {

        if (audioFocus == AudioHelper.AudioFocus.NoFocusNoDuck) {
            if (player.isPlaying()) {
                progressWatcher.pausePlay();
                player.pausePlay();
            }
        } else {
            if (audioFocus == AudioHelper.AudioFocus.NoFocusCanDuck) {
                player.setVolume(0.1f, 0.1f);
            } else {
                player.setVolume(1.0f, 1.0f);
            }

            if (player.isStopped()) {
                if (seekPosition != 0) {
                    player.seekTo(seekPosition);
                }
                progressWatcher.startPlay();
                player.startPlay();
                playState = AudioHelper.State.Playing;
            } else if (player.isPaused()) {
                progressWatcher.startPlay();
                player.resumePlay();
                playState = AudioHelper.State.Playing;
            }
        }
    }

    /**
     * Reuses the single player by resetting it to the new path and current volume rather than
     * creating another.
     */
    private void preparePlayer(String path, long position) {

        // create the player the first time we need it.
        if (player == null) {
            player = new MixedWavPlayer(path, volume, processListener);
            player.setMixedWavPlayerListener(this);
        } else {
            player.reset(path, volume);
            if (seekPosition != 0) {
                player.release();
            }
        }
    }

    /**
     * When resuming, the current position is read before preparePlayer resets the player, so
     * updatePlaybackState can seek back to it after preparation.
     */
    private void prepareAndPlay(String path, long position, boolean needResume) {

        playState = AudioHelper.State.Stopped;
        seekPosition = 0;

        if (needResume && player != null) {
            seekPosition = player.getCurrentPosition();
        }

        preparePlayer(path, position);

        playState = AudioHelper.State.Preparing;
        player.prepareAsync();
    }

    /**
     * A null path is ignored. The path is compared with audioPath ignoring case to decide whether
     * it is a new song.
     */
    private void startPlayback(boolean needResume, long position, String path) {

        if (path != null) {
            boolean newSong = true;
            if (StringUtils.equalsIgnoreCase(path, audioPath)) {
                newSong = false;
            } else {
                audioPath = path;
            }

            if (focusHelper == null) {
                if (Utils.hasFroyo()) {
                    focusHelper = new AudioFocusHelper(context, this);
                } else {
                    audioFocus = AudioHelper.AudioFocus.Focused;
                }
            }

            requestAudioFocus();
            if (sensorController != null) {
                sensorController.registerAccelerometerSensorListener();
            }

            // Example: paused on "a.wav", start("A.WAV") resumes in place, while any other state
            // or path re-prepares the player.
            if (playState == AudioHelper.State.Paused && !newSong) {
                // If we're paused on the same path, just continue playback.
                playState = AudioHelper.State.Playing;
                updatePlaybackState();
            } else {
                prepareAndPlay(path, position, needResume);
            }
        }
    }

    /**
     * Focus changes only when the helper grants the request; without a helper the current value is
     * kept.
     */
    private void requestAudioFocus() {
        if (audioFocus != AudioHelper.AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus()) {
            audioFocus = AudioHelper.AudioFocus.Focused;
        }
    }

    private void abandonAudioFocus() {
        if (audioFocus == AudioHelper.AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocus()) {
            audioFocus = AudioHelper.AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Drops the reference as well, so the next setup call builds a new player, whereas
     * releaseAndStop keeps it for preparePlayer to reset.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseAndStop() {

        if (player != null) {
            player.release();
        }

        stopPlaying();
    }

    /**
     * Stops everything around the player (focus, watcher, sensor) but leaves the player itself
     * untouched.
     */
    private void stopPlaying() {
        playState = AudioHelper.State.Stopped;

        abandonAudioFocus();
        if (progressWatcher != null) {
            progressWatcher.stopPlay();
        }

        if (sensorController != null) {
            sensorController.unregisterSensorListener();
        }
    }

    /**
     * Lazily creates the instance with the application context, under the class lock.
     */
    public static synchronized MixedWavPlayerController getInstance() {

        if (instance == null) {
            instance = new MixedWavPlayerController(AppContext.getContext());
        }

        return instance;
    }

    /**
     * Creates the player from the current audioPath when none exists yet, so extra files can be
     * queued before start; setFilterName and setMusicPath do the same.
     */
    public void appendToEnd(String path) {
        if (player == null) {
            player = new MixedWavPlayer(audioPath, volume, processListener);
            player.setMixedWavPlayerListener(this);
        }

        player.appendToEnd(path);
    }

    public void appendToFirst(String path) {
        if (player == null) {
            player = new MixedWavPlayer(audioPath, volume, processListener);
            player.setMixedWavPlayerListener(this);
        }

        player.appendToFirst(path);
    }

    public void clearAppendFile() {
        if (player != null) {
            player.clearAppendFile();
        }
    }

    /**
     * Tells the listener playback completed before dropping the player and giving up focus.
     */
    public void destroy() {
        playState = AudioHelper.State.Stopped;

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

    public int getDuration() {
        return duration;
    }

    public boolean isPaused() {
        return playState == AudioHelper.State.Paused;
    }

    public boolean isStopped() {
        return playState == AudioHelper.State.Stopped;
    }

    /**
     * onLostAudioFocus pauses the player but leaves playState at Playing, so regaining focus marks
     * it Paused. A later start on the same path then resumes through updatePlaybackState.
     */
    @Override
    public void onGainedAudioFocus() {
        audioFocus = AudioHelper.AudioFocus.Focused;

        if (playState == AudioHelper.State.Playing) {
            playState = AudioHelper.State.Paused;
            if (processListener != null) {
                processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {

        // Only acts while Playing, and records whether ducking is allowed for the next
        // updatePlaybackState.
        if (playState == AudioHelper.State.Playing) {
            audioFocus = canDuck ? AudioHelper.AudioFocus.NoFocusCanDuck : AudioHelper.AudioFocus.NoFocusNoDuck;
            if (player != null) {
                player.pausePlay();
            }

            if (processListener != null) {
                processListener.onPausePlay();
            }
        }
    }

    @Override
    public void onMixedWavCompleted(MixedWavPlayer player) {
        // Resets the seek point so the next start begins at zero; the released player is kept for
        // reuse.
        seekPosition = 0;
        releaseAndStop();
    }

    @Override
    public void onMixedWavError(MixedWavPlayer player) {
        // Also drops the reference, so after an error the next use builds a fresh player.
        releaseAndStop();
        releasePlayer();
    }

    @Override
    public void onMixedWavPrepared(MixedWavPlayer player) {

        // Reads the duration from the prepared player, then lets the focus state decide whether
        // playback actually starts.
        try {
            position = 0;
            duration = this.player.getDuration();
            updatePlaybackState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onProgress() {
        if (player != null) {
            position = player.getCurrentPosition();
            // A zero position is not reported.
            if (processListener != null && position != 0) {
                processListener.onProgress(position);
            }
        }
    }

    @Override
    public void onStart() {
        if (processListener != null) {
            processListener.onStartPlay();
        }

        // Re-attaches this controller as the sensor's stream-switch listener each time playback
        // starts.
        sensorController.setSwitchStreamListener(this);
    }

    @Override
    public void onStop() {
        position = 0;
        if (processListener != null) {
            processListener.onStopPlay();
        }
    }

    @Override
    public void onSwitchStreamPlay(boolean switched) {
        // Only outside handset mode: the current path restarts with needResume set, so
        // prepareAndPlay re-reads the position from the player when one exists.
        if (!sensorController.isHandsetMode()) {
            if (switched) {
                Toaster.toastShort(R.string.switch_to_loudspeaker);
            }

            seekPosition = position;
            startPlayback(true, duration, audioPath);
        }
    }

    /**
     * Only acts while Playing or Preparing; playState becomes Paused only if the player was really
     * playing, so a pause during preparation leaves it Preparing.
     */
    public void pause() {

        try {
            if (playState == AudioHelper.State.Playing || playState == AudioHelper.State.Preparing) {
                abandonAudioFocus();

                progressWatcher.pausePlay();
                if (sensorController != null) {
                    sensorController.unregisterSensorListener();
                }

                if (processListener != null) {
                    processListener.onPausePlay();
                }
                if (player != null && player.isPlaying()) {
                    // Clears seekPosition because a same-path resume continues from the player's
                    // own paused position.
                    seekPosition = 0;
                    player.pausePlay();

                    playState = AudioHelper.State.Paused;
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
     * Because startPlayback compares against audioPath, setting it here makes a later start with
     * the same path count as the same song.
     */
    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;

        if (player != null) {
            player.setAudioPath(audioPath);
        }
    }

    public void setBackgroundMusicVolume(float vol) {
        this.volume = vol;
        if (player != null) {
            player.setBackgroundMusicVolume(vol);
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFilterName(String filterName) {
        if (player == null) {
            player = new MixedWavPlayer(audioPath, volume, processListener);
            player.setMixedWavPlayerListener(this);
        }

        player.setFilterName(filterName);
    }

    public void setMusicPath(String musicPath) {
        if (player == null) {
            player = new MixedWavPlayer(audioPath, volume, processListener);
            player.setMixedWavPlayerListener(this);
        }

        player.setMusicPath(musicPath);
    }

    public void start(long position, String audioPath) {
        startPlayback(false, position, audioPath);
    }

    /**
     * Empty paths and missing files are ignored without notice; the file length is passed on as
     * the position argument.
     */
    public void start(String audioPath) {
        if (!TextUtils.isEmpty(audioPath)) {
            File file = new File(audioPath);
            if (file.exists()) {
                start(file.length(), audioPath);
            }
        }
    }

    public void stop() {
        // playState becomes Stopped even with no player; the early return then skips releasing
        // focus and the sensor.
        playState = AudioHelper.State.Stopped;
        if (player == null || player.isStopped()) {
            return;
        }

        abandonAudioFocus();
        progressWatcher.stopPlay();
        if (sensorController != null) {
            sensorController.unregisterSensorListener();
        }

        player.stopPlay();
    }

    public void unregisterAudioProcessListener(AudioProcessListener listener) {

        // Only the listener that is currently registered can unregister itself.
        if (processListener == listener) {
            processListener = null;
        }
    }

}
