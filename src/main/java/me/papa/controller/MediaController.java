/*
 * Central playback controller: it tracks which post and audio are active and sends play, pause,
 * stop, seek and download requests to a bound playback binder. Each request is a numbered
 * transaction, with arguments packed in a Parcel when it has any. Per-audio positions are kept in
 * AudioProgressStore and in per-author database records. Until setMusicBinder supplies a binder,
 * most commands return without effect. Playback events arrive through the MediaProcessListener
 * methods: the do* methods update state on the controller and the audio objects, and the on*
 * methods relay the same events to one registered listener. getInstance looks up the instance as a
 * named system service, so the application context must provide it.
 */
package me.papa.controller;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.papa.AppContext;
import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.utils.AudioFetcher;
import me.papa.audio.utils.AudioUtil;
import me.papa.database.MySqlLiteDataBase;
import me.papa.enumeration.PlayMode;
import me.papa.listener.MediaProcessListener;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.notification.NotificationHelper;
import me.papa.service.AudioPlayService;
import me.papa.service.AudioProgressStoreService;
import me.papa.service.AudioService;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.AudioHelper;
import me.papa.utils.NetworkUtil;
import me.papa.utils.PlayLog;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.dialog.TimerDialogBuilder;
import me.papa.widget.player.AudioPlayButton;

/**
 * Implements MediaProcessListener so it can receive playback events itself. The on* overrides pass
 * each event unchanged to mediaProcessListener, except onBufferingUpdate, which rescales the value
 * first.
 */
public class MediaController implements MediaProcessListener {

    /**
     * Name under which getInstance fetches the instance with getSystemService.
     */
    public final static String MEDIA_CONTROLLER = "me.papa.MediaController";

    /**
     * Every transact call goes through this binder. getAudioPlayService casts it to
     * AudioPlayService.AudioBinder, so a binder of another type throws ClassCastException there.
     */
    private IBinder musicBinder;

    /**
     * Audio that play, pause and stop act on; it can be a post's audio or another audio installed
     * by updateCommentPlayInfo.
     */
    private AudioInfo activeAudio;

    /**
     * Audio that was active before the last switch; it decides the notification subtext and
     * whether a still-preparing earlier audio is marked stopped.
     */
    private AudioInfo lastActiveAudio;

    /**
     * Button last shown as playing; updatePlayButton sets it to paused when a different button
     * takes over.
     */
    private AudioPlayButton lastPlayButton;

    /**
     * Post that was current before the latest updatePlayInfo call for a post audio.
     */
    private PostInfo lastPost;

    /**
     * Post whose audio was last played; its title, author and create time feed the notification
     * text.
     */
    private PostInfo currentPlayPost;

    /**
     * Suffix added to the analytics event names c_play_, c_pause_ and c_stop_.
     */
    private String currentPid;

    /**
     * Starts as order play; resetPlayMode, reset and startPlayback with a different audio all
     * return it to order play.
     */
    private PlayMode playMode = PlayMode.MODE_ORDER_PLAY;
    /**
     * Timer choice; resetPlayTime restores this default.
     */
    private TimerDialogBuilder.PlayTime playTime = TimerDialogBuilder.PlayTime.PLAY_TIMER_SHUTDOWN;

    /**
     * Local flag, not a query of the player: set true when playback starts or progress arrives,
     * false on pause, stop, completion and reset.
     */
    private boolean playing;

    /**
     * Position remembered at the last pause; onInit zeroes it when the audio being initialised is
     * not the previous post's audio.
     */
    private int pauseProgress;

    /**
     * Latest position reported through doProgress; saved into the progress store whenever an audio
     * is paused or left.
     */
    private int playingProgress;

    /**
     * Length of the active audio; onBufferingUpdate uses it to turn a buffer percentage into a
     * position.
     */
    private int activeAudioDuration;

    /**
     * Single relay target for playback events; registerProcessListener replaces any earlier one.
     */
    private MediaProcessListener mediaProcessListener;

    /**
     * One of two independent play state listeners; onPlayStateChange notifies both with the
     * current post.
     */
    private PlayStateChangeListener playStateChangeListener;

    private NotificationHelper notificationHelper;

    /**
     * Second play state listener, managed separately through the register and unregister
     * BasePlayListener methods.
     */
    private PlayStateChangeListener basePlayListener;

    /**
     * Called by updatePlayTimerState.
     */
    private PlayTimerCallBack playTimerCallBack;

    /**
     * True while playback is held by disturb and should come back in resumeDisturbPlay; starting
     * any post audio clears it.
     */
    private boolean disturbed;

    /**
     * Only the notification helper needs the context; the binder and the listeners are attached
     * later through setters.
     */
    public MediaController(Context context) {
        this.disturbed = false;
        this.notificationHelper = new NotificationHelper(context);
    }


    public interface PlayStateChangeListener {
        public void onPlayStateChange(PostInfo postInfo, boolean completed, AudioHelper.State state);
    }

    public interface PlayTimerCallBack {
        public void onTimerUpdate();
    }


    /**
     * Without a create time the text is just the audio length; otherwise it is the formatted
     * creation time, " / " and the length. currentPlayPost and its audio must not be null;
     * updateNotification checks the post.
     */
    private String getPlayTimeText() {

        if (currentPlayPost.getCreateTime() == 0) {
            return Utils.getAudioTimeStr(currentPlayPost.getAudio().getLength(), true);
        } else {
            return Utils.formatTime(currentPlayPost.getCreateTime()) + " / " + Utils.getAudioTimeStr(currentPlayPost.getAudio().getLength(), true);
        }
    }

    /**
     * Flips the play state according to the audio's current state. Stream audio is paused or
     * played in place. Other audio is requested through download; if its fetch is still preparing,
     * the fetch is cancelled and a stop is reported instead.
     */
    private void togglePlay(AudioInfo audioInfo) {

        if (audioInfo.isStreamAudio()) {

            switch (audioInfo.getState()) {
                case AudioInfo.PREPARE:
                    pause(audioInfo);
                    // The audio service gets its own PreparePaused state, separate from the state
                    // value on the audio object.
                    getAudioService().setState(AudioHelper.State.PreparePaused);
                    audioInfo.setState(3);
                    break;
                case AudioInfo.PLAYING:
                    pause(audioInfo);
                    audioInfo.setState(3);
                    break;
                case AudioInfo.PAUSED:
                    // play sets playing back to true when a binder is bound; updatePlayState then
                    // tells the audio service that the state changed.
                    setPlaying(false);
                    audioInfo.setState(1);
                    play(audioInfo);
                    updatePlayState();
                    break;
                case AudioInfo.STOPPED:
                    setPlaying(false);
                    audioInfo.setState(1);
                    play(audioInfo);
                    updatePlayState();
                    break;
                default:
                    break;
            }

        } else {

            if (audioInfo.getState() == AudioInfo.PREPARE) {
                // Cancels the running fetch and reports a stop that keeps the saved progress
                // (clearProgess false).
                AudioFetcher.cancelTask();
                audioInfo.setState(4);
                onStopPlay(audioInfo, false);
            } else {
                audioInfo.setState(1);
                // Non-stream audio must be fetched before it can play, so the request goes to the
                // service instead of play.
                download(audioInfo);
            }

        }
    }

    /**
     * A known local path plays that file directly; an empty or null path falls back to togglePlay,
     * which streams or downloads.
     */
    private void togglePlayWithPath(AudioInfo audioInfo, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            togglePlay(audioInfo);
        } else {
            resumeWithPath(audioInfo, filePath);
        }
    }

    /**
     * Saves the current position of a post audio to AudioProgressStore and to its author's
     * database record, then sends transaction 2. Errors are only printed, and playing is cleared
     * even when the transaction threw. Does nothing without a binder.
     */
    private void pauseAndSaveProgress(boolean clearNoti) {
        if (musicBinder != null) {
            try {
                if (activeAudio != null && activeAudio.isPostAudio()) {
                    activeAudio.setPosition(getPlayingProgress());
                    AudioProgressStore.getInstance().add(activeAudio);
                    if (currentPlayPost != null && currentPlayPost.getAuthor() != null) {
                        MySqlLiteDataBase.getInstance().interruptStayTuned(currentPlayPost.getAuthor().getId(), getPlayingProgress());
                    }
                }
                musicBinder.transact(2, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            setPlaying(false);
            if (clearNoti) {
                notificationHelper.dismissPlayNotification();
            }
        }
    }

    /**
     * Returns false only when no binder is bound. Otherwise it resets the play mode for a
     * different audio, marks the audio read in the background and sends transaction 1, then raises
     * or refreshes the notification. The Parcel holds, in this order, the stream flag, a path or
     * URL, progress and alternativeInfo, so the receiving side must read the same order.
     */
    private boolean startPlayback(final AudioInfo info, final long progress, long alternativeInfo, boolean useNotification) {

        if (musicBinder == null) {
            return false;
        }

        // Moving to another audio drops single cycle back to order play.
        if (!isSameAsCurrentAudio(info)) {
            resetPlayMode();
        }

        if (activeAudio != null) {
            Map<String, String> params = new HashMap<>();
            params.put("name", activeAudio.getId());
            AnalyticsManager.getAnalyticsLogger().logEvent("c_play_" + currentPid, params);
        }


        // The database write runs off the calling thread.
        new BaseAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MySqlLiteDataBase.getInstance().updateToReadedByAudioId(info.getId());
                return null;
            }
        }.originalExecute();

        // Zero, and the -1 that play(AudioInfo) uses when no position is stored, leave
        // pauseProgress unchanged.
        if (progress > 0) {
            setPauseProgress((int) progress);
        }

        // Only stopped or still-preparing audio goes through init; onInit may then zero both
        // progress values.
        if (info.getState() == AudioInfo.STOPPED || info.getState() == AudioInfo.PREPARE) {
            doInit(info);
            onInit(info);
        }

        // The audio's own length serves as the duration before the player reports one;
        // doGetMaxLength changes it only when activeAudio is set.
        doGetMaxLength((int) info.getLengthInMillis());
        onGetMaxlength((int) info.getLengthInMillis());

        // copyFile stays true when the audio already has a path or a downloaded file exists for
        // its URL; only then does a stream audio play from disk.
        boolean copyFile = true;
        Parcel data = Parcel.obtain();

        if (TextUtils.isEmpty(info.getFilePath())) {
            // Reuses a file downloaded earlier for this URL and stores its path on the audio.
            File file = AudioUtil.getDownloadedFile(info.getUrl());
            if (file.exists()) {
                copyFile = true;
                info.setFilePath(file.getPath());
            } else {
                copyFile = false;
            }
        }

        // 1: stream from the url, 0: play the local file
        int useUrl;
        // Example: a stream audio with no path and no downloaded file gives useUrl 1, so the URL
        // is sent. A non-stream audio gives 0 even without a file, so its path is sent, which may
        // be null.
        if (info.isStreamAudio() && !copyFile) {
            useUrl = 1;
        } else {
            useUrl = 0;
        }
        data.writeInt(useUrl);

        if (useUrl == 0) {
            data.writeString(info.getFilePath());
        } else {
            data.writeString(info.getUrl());
        }

        data.writeLong(progress);
        data.writeLong(alternativeInfo);
        // An exception from transact also skips registerMediaButton. getAudioPlayService is
        // non-null here because the binder was checked at the top.
        try {
            musicBinder.transact(1, data, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            getAudioPlayService().registerMediaButton();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The Parcel is recycled even when transact threw, and playing becomes true whatever the
        // result.
        data.recycle();
        setPlaying(true);

        // Post audio goes to the foreground with a notification titled with the post title, or the
        // author name when the title is empty. subText is null when an earlier audio exists and
        // this one is not preparing; otherwise it repeats the title. currentPlayPost must be set.
        if (info.isPostAudio() && useNotification) {
            String title;
            if (TextUtils.isEmpty(currentPlayPost.getTitle())) {
                title = currentPlayPost.getAuthor().getName();
            } else {
                title = currentPlayPost.getTitle();
            }
            String subText = (lastActiveAudio != null && info.getState() != AudioInfo.PREPARE) ? null : title;
            if (getAudioPlayService() != null) {
                getAudioPlayService().startForeground(728, updateNotification(title, subText, null, true, false));
            }
        } else if (Utils.hasJellyBean() && getNotificationHelper().isPlayNotificationShown()) {
            String text = null;
            if (lastPost != null) {
                text = TextUtils.isEmpty(lastPost.getTitle()) ? lastPost.getAuthor().getName() : lastPost.getTitle();
            }
            updateNotification(text, null, null, false, false);
        }

        // Starting post audio ends a disturbance, so resumeDisturbPlay will not restart it later.
        if (info.isPostAudio()) {
            disturbed = false;
        }

        return true;
    }

    /**
     * Transaction 10 with no arguments; any failure, including a missing binder, is caught and
     * printed.
     */
    private void sendSwitchAudio() {
        try {
            musicBinder.transact(10, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is stored first so the following play reads the file. A playing audio is paused, a
     * paused or stopped one plays, and any other state, preparing included, is left unchanged.
     */
    private void resumeWithPath(AudioInfo audioInfo, String filePath) {
        audioInfo.setFilePath(filePath);
        switch (audioInfo.getState()) {
            case AudioInfo.PLAYING:
                pause(audioInfo);
                audioInfo.setState(3);
                break;
            case AudioInfo.PAUSED:
                play(audioInfo);
                break;
            case AudioInfo.STOPPED:
                play(audioInfo);
                break;
            default:
                break;
        }
    }


    /**
     * Tries the app context first, then its application context; throws IllegalStateException when
     * neither supplies the controller.
     */
    public static MediaController getInstance() {
        MediaController localInstance = (MediaController) AppContext.getContext().getSystemService(MediaController.MEDIA_CONTROLLER);
        if (localInstance == null) {
            localInstance = (MediaController) AppContext.getContext().getApplicationContext().getSystemService(MediaController.MEDIA_CONTROLLER);
        }
        if (localInstance == null) {
            throw new IllegalStateException("AudioPlayControler not available");
        }
        return localInstance;
    }

    /**
     * Leaves the foreground state and removes its notification, then dismisses the helper's play
     * notification as well.
     */
    public void clearPlayNotification() {
        if (getAudioPlayService() != null) {
            getAudioPlayService().stopForeground(true);
        }
        notificationHelper.dismissPlayNotification();
    }

    /**
     * Pauses at most once per disturbance. disturbed becomes true only when the active audio is
     * playing or absent, so resumeDisturbPlay later restarts only what was actually playing.
     */
    public void disturb() {
        if (disturbed == false) {
            if (activeAudio != null && !activeAudio.isPlaying()) {
                pause();
            } else {
                disturbed = true;
                pause();
            }
        }
    }


    /**
     * Marks the ended audio stopped. When PlayListController reports isLast for the current post's
     * author, the author's database record is marked complete if more posts remain, or deleted
     * otherwise.
     */
    public void doCompletePlay() {

        setPlaying(false);

        if (activeAudio != null) {

            activeAudio.setState(4);

            if (currentPlayPost != null && currentPlayPost.getAuthor() != null && PlayListController.getInstance().isLast()) {
                if (PlayListController.getInstance().isHasMorePost()) {
                    MySqlLiteDataBase.getInstance().updateStanyTunedCompleteByUserId(currentPlayPost.getAuthor().getId());
                } else {
                    MySqlLiteDataBase.getInstance().deleteStanyTunedByUserId(currentPlayPost.getAuthor().getId());
                }
            }
        }

    }

    /**
     * Keeps the position of an interrupted post audio. If activeAudio is not a post audio, the
     * interrupted one counts as paused at that position; otherwise it counts as stopped. Non-post
     * audio is only stopped. For post audio, activeAudio must not be null.
     */
    public void doDisturbPlay(AudioInfo info, int currentPostion) {

        if (info != null && info.isPostAudio()) {
            info.setPosition(currentPostion);
            AudioProgressStore.getInstance().add(info);

            if (!activeAudio.isPostAudio()) {
                info.setState(3);
                setPauseProgress(currentPostion);
            } else {
                info.setState(4);
            }

            // The author's database record is updated only when info is the current post's audio.
            if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils.equals(currentPlayPost.getAudio().getId(), info.getId())) {
                MySqlLiteDataBase.getInstance().interruptStayTuned(currentPlayPost.getAuthor().getId(), currentPostion);
            }
        } else if (info != null) {
            info.setState(4);
        }
    }

    /**
     * A null info, or a post audio that is no longer preparing, hands over to the play list.
     * Otherwise the fetched audio starts playing and the active audio's state is set to 2.
     */
    public void doDownloadFinished(AudioInfo info) {

        if (info == null) {
            playPlayList(false);
        } else if (info.isPostAudio()) {
            if (info != null &&
                    info.getState() == AudioInfo.PREPARE) {
                play(info);
                if (activeAudio != null) {
                    activeAudio.setState(2);
                }
            } else {
                playPlayList(false);
            }
        } else {
            play(info);
            if (activeAudio != null) {
                activeAudio.setState(2);
            }
        }
    }

    /**
     * Gives the audio state 1, the value togglePlay also sets before playing or downloading.
     */
    public void doDownloadStart(AudioInfo info) {
        if (info != null) {
            info.setState(1);
        }
    }

    public void doGetMaxLength(int time) {
        if (activeAudio != null) {
            setActiveAudioDuration(time);
        }
    }

    /**
     * Same state change as doDownloadStart; startPlayback calls it for stopped or preparing audio
     * before onInit.
     */
    public void doInit(AudioInfo info) {
        if (info != null) {
            info.setState(1);
        }
    }

    /**
     * Post audio keeps its position in pauseProgress, the progress store and the author's record.
     * Other audio is stopped, and the play list continues if it was marked disturbed.
     */
    public void doPausePlay(AudioInfo info, int currentPosition) {

        setPlaying(false);

        if (info != null) {

            if (info.isPostAudio()) {
                info.setState(3);
                setPauseProgress(currentPosition);
                info.setPosition(currentPosition);
                AudioProgressStore.getInstance().add(info);
                if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils.equals(currentPlayPost.getAudio().getId(), info.getId())) {
                    MySqlLiteDataBase.getInstance().interruptStayTuned(currentPlayPost.getAuthor().getId(), currentPosition);
                }
            } else {
                info.setState(4);
                if (PlayListController.getInstance().isDisturbed()) {
                    playPlayList(false);
                }
            }
        }

    }

    /**
     * Every progress tick sets playing true and stores the position; info is not used.
     */
    public void doProgress(AudioInfo info, int time) {

        setPlaying(true);
        setPlayingProgress(time);
    }

    /**
     * A different post audio starts with pauseProgress cleared; replaying the current post's audio
     * keeps it.
     */
    public void doStartPlay(AudioInfo info, int currentPostion) {

        if (info != null && info.isPostAudio() && !isSameAsCurrentAudio(info)) {
            setPauseProgress(0);
        }

        if (info != null) {
            info.setState(2);

        }

        // a previous audio that is still preparing is marked as stopped
        if (lastActiveAudio != null && lastActiveAudio.getState() == AudioInfo.PREPARE) {
            lastActiveAudio.setState(4);
        }

    }


    /**
     * For post audio, clearProgess also zeroes pauseProgress, and the foreground state and
     * notification are removed.
     */
    public void doStopPlay(AudioInfo info, boolean clearProgess) {

        setPlaying(false);

        if (info != null) {
            info.setState(4);
        }


        if (info != null && info.isPostAudio()) {

            if (clearProgess) {
                setPauseProgress(0);
            }

            clearPlayNotification();
        }
    }

    /**
     * Sends the URL as the only Parcel field with transaction 5; nothing happens without a binder.
     */
    public void download(AudioInfo info) {
        if (musicBinder != null) {
            Parcel data = Parcel.obtain();
            data.writeString(info.getUrl());
            try {
                musicBinder.transact(5, data, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            data.recycle();
        }
    }

    /**
     * Stops all playback. A post audio that is not already stopped first saves its playing
     * position; serviceRunning also starts AudioProgressStoreService with 101. Then the
     * notification is removed, stop is sent and the notification is marked hidden.
     */
    public void forceStopAudio(boolean serviceRunning) {

        if (activeAudio != null && activeAudio.isPostAudio() && activeAudio.getState() != AudioInfo.STOPPED) {
            activeAudio.setPosition(getPlayingProgress());
            activeAudio.setState(4);
            if (serviceRunning) {
                AudioProgressStoreService.start(101);
            }
            AudioProgressStore.getInstance().add(activeAudio);
        }

        clearPlayNotification();
        stop();
        getNotificationHelper().setPlayNotificationShown(false);

    }

    /**
     * Transaction 7 with no arguments; failures are printed and ignored.
     */
    public void forward() {
        if (musicBinder != null) {
            try {
                musicBinder.transact(7, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AudioInfo getActiveAudio() {
        return activeAudio;
    }

    public int getActiveAudioDuration() {
        return activeAudioDuration;
    }

    /**
     * Null while no binder is set; otherwise the service object behind the binder.
     */
    public AudioPlayService getAudioPlayService() {
        return musicBinder == null ? null : ((AudioPlayService.AudioBinder) musicBinder).getService();
    }

    public AudioService getAudioService() {

        AudioPlayService audioPlayService = getAudioPlayService();

        return audioPlayService != null ? audioPlayService.getAudioService() : null;
    }

    public String getCurrentPid() {
        return currentPid;
    }

    public PostInfo getCurrentPlayPost() {
        return currentPlayPost;
    }

    public AudioInfo getLastActiveAudio() {
        return lastActiveAudio;
    }

    public PostInfo getLastPost() {
        return lastPost;
    }

    public MediaProcessListener getMediaProcessListener() {
        return mediaProcessListener;
    }

    public IBinder getMusicBinder() {
        return musicBinder;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public int getPauseProgress() {
        return pauseProgress;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public TimerDialogBuilder.PlayTime getPlayTime() {
        return playTime;
    }

    public int getPlayingProgress() {
        return playingProgress;
    }

    /**
     * Runs only while a post audio is playing. It saves the position as both pause point and
     * stored progress, updates the author's record when it is the current post's audio, stops
     * playback and asks the play list to play its current item again.
     */
    public void handSetModeChange() {

        if (isPlaying() && activeAudio != null && activeAudio.isPostAudio()) {
            if (activeAudio.getState() == AudioInfo.PLAYING) {
                activeAudio.setState(3);
                setPauseProgress(getPlayingProgress());
                activeAudio.setPosition(getPlayingProgress());
                AudioProgressStore.getInstance().add(activeAudio);
                if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils.equals(currentPlayPost.getAudio().getId(), activeAudio.getId())) {

                    MySqlLiteDataBase.getInstance().interruptStayTuned(currentPlayPost.getAuthor().getId(), getPlayingProgress());
                }
                stop();
                AudioProgressStore.getInstance().add(activeAudio);
                PlayListController.getInstance().playCurrent();

            }

        }
    }

    public boolean hasPlayedPost() {

        if (currentPlayPost != null && currentPlayPost.isAudioAvailable()) {
            return true;
        }

        return false;
    }

    /**
     * True when the active audio has the previous post's audio id; an empty id never matches.
     */
    public boolean isCurrentSameAsLast() {

        return activeAudio != null && lastPost != null
                && lastPost.getAudio() != null && !TextUtils.isEmpty(lastPost.getAudio().getId())
                && StringUtils.equals(lastPost.getAudio().getId(), activeAudio.getId());

    }

    /**
     * True when the active post audio belongs to the same post as lastPost, a pause position above
     * zero exists, and the audio active before it was not a post audio.
     */
    public boolean isLastAudioComment() {
        return activeAudio != null && activeAudio.isPostAudio() && getLastPost() != null && getCurrentPlayPost() != null &&
                StringUtils.equals(getLastPost().getId(), getCurrentPlayPost().getId())
                && getPauseProgress() > 0 &&
                getLastActiveAudio() != null
                && !getLastActiveAudio().isPostAudio();
    }

    /**
     * Compares ids only; an empty id on lastActiveAudio never matches.
     */
    public boolean isLastPlayedAudioAsPost(AudioInfo post) {
        return post != null && lastActiveAudio != null
                && !TextUtils.isEmpty(lastActiveAudio.getId())
                && StringUtils.equals(lastActiveAudio.getId(), post.getId());
    }

    public boolean isOrderPlay() {

        return playMode == PlayMode.MODE_ORDER_PLAY;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Compares against the current post's audio, which must not be stopped and must have a
     * non-empty id; the playing flag is not consulted.
     */
    public boolean isPlayingAudio(AudioInfo audio) {

        return audio != null && currentPlayPost != null && currentPlayPost.getAudio() != null
                &&  currentPlayPost.getAudio().getState() != AudioInfo.STOPPED &&!TextUtils.isEmpty(currentPlayPost.getAudio().getId())
                && StringUtils.equals(currentPlayPost.getAudio().getId(), audio.getId());
    }

    /**
     * Needs more than one item in the play list; a single item does not count.
     */
    public boolean isPlayingPlayList() {

        return isPlaying() && !PlayListController.getInstance().isEmpty() && PlayListController.getInstance().getPlayList().size() > 1;
    }

    public boolean isPlayingPost(String id) {
        return isPlaying() && currentPlayPost != null && StringUtils.equals(currentPlayPost.getId(), id);
    }

    /**
     * Unlike isPlayingPost(String), this compares the post's audio id with activeAudio, which must
     * be a post audio.
     */
    public boolean isPlayingPost(PostInfo post) {

        return isPlaying() && post != null && post.getAudio() != null && activeAudio != null && activeAudio.isPostAudio()
                && StringUtils.equals(activeAudio.getId(), post.getAudio().getId());
    }

    /**
     * On an id match the post is given the active AudioInfo object, so both share one state;
     * returns whether that happened.
     */
    public boolean isPlayingPostAndReplace(PostInfo currentPost) {

        boolean playing = false;

        if (currentPost != null && currentPost.getAudio() != null && activeAudio != null && !TextUtils.isEmpty(activeAudio.getId())
                && StringUtils.equals(activeAudio.getId(), currentPost.getAudio().getId())) {

            currentPost.setAudio(activeAudio);
            playing = true;
        }

        return playing;

    }

    /**
     * Empty ids never match, so audio without an id is never treated as current.
     */
    public boolean isSameAsCurrentAudio(AudioInfo audio) {

        return audio != null && currentPlayPost != null && currentPlayPost.getAudio() != null && !TextUtils.isEmpty(currentPlayPost.getAudio().getId()) && StringUtils.equals(currentPlayPost.getAudio().getId(), audio.getId());
    }

    public boolean isSameAsLastPostAudio(AudioInfo audio) {
        return audio != null && lastPost != null && lastPost.getAudio() != null && !TextUtils.isEmpty(lastPost.getAudio().getId())
                && StringUtils.equals(lastPost.getAudio().getId(), audio.getId());
    }

    public boolean isSameAudioAsPlaying(AudioInfo audioInfo) {

        return audioInfo != null && !TextUtils.isEmpty(audioInfo.getId()) && activeAudio != null && StringUtils.equals(activeAudio.getId(), audioInfo.getId());
    }


    public boolean isSingleCycle() {

        return playMode == PlayMode.MODE_SIGLE_CYCLE;
    }


    /**
     * The buffer value is treated as a percentage and turned into a position using the active
     * duration before it is stored and relayed. Example: 40 at a duration of 180000 gives 72000.
     * Without an active audio, the raw value is relayed.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int buffer) {

        if (activeAudio != null) {

            float duration = activeAudioDuration * 1.0f;
            buffer = (int) (buffer * duration / 100);
            activeAudio.setBufferPercent(buffer);
        }

        if (mediaProcessListener != null) {
            mediaProcessListener.onBufferingUpdate(mp, buffer);
        }
    }

    @Override
    public void onCompletePlay() {
        if (mediaProcessListener != null) {
            mediaProcessListener.onCompletePlay();
        }
    }

    @Override
    public void onDisturbPlay(AudioInfo audioInfo, int currentPostion) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onDisturbPlay(audioInfo, currentPostion);
        }
    }

    @Override
    public void onDownloadFinished(AudioInfo audioInfo) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onDownloadFinished(audioInfo);
        }
    }

    @Override
    public void onDownloadStart(AudioInfo audioInfo) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onDownloadStart(audioInfo);
        }
    }

    @Override
    public void onGetMaxlength(int time) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onGetMaxlength(time);
        }
    }

    /**
     * Buffering start sets the current post's audio to state 1 and buffering end to state 2; the
     * process listener hears only when the state actually changed. Both play state listeners are
     * always told. Other codes return false, which reports the info as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        boolean result = true;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                if (currentPlayPost != null && currentPlayPost.getAudio() != null
                        && !currentPlayPost.getAudio().isPlaying()) {

                    currentPlayPost.getAudio().setState(1);
                    if (mediaProcessListener != null) {
                        mediaProcessListener.onInfo(mp, what, extra);
                    }

                }

                onPlayStateChange(AudioHelper.State.Preparing);

                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                if (currentPlayPost != null && currentPlayPost.getAudio() != null &&
                        currentPlayPost.getAudio().getState() != AudioInfo.PLAYING) {

                    currentPlayPost.getAudio().setState(2);
                    if (mediaProcessListener != null) {
                        mediaProcessListener.onInfo(mp, what, extra);
                    }

                }

                onPlayStateChange(AudioHelper.State.Playing);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Progress values survive only when the audio being initialised is the previous post's audio,
     * so returning to it keeps its position.
     */
    @Override
    public void onInit(AudioInfo info) {
        if (isSameAsLastPostAudio(info) == false) {
            pauseProgress = 0;
            playingProgress = 0;
        }

        if (mediaProcessListener != null) {
            mediaProcessListener.onInit(info);
        }
    }


    @Override
    public void onPausePlay(AudioInfo audioInfo, int currentPostion) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onPausePlay(audioInfo, currentPostion);
        }
    }

    /**
     * completed is always false here.
     */
    public void onPlayStateChange(AudioHelper.State playState) {

        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChange(currentPlayPost, false, playState);
        }

        if (basePlayListener != null) {
            basePlayListener.onPlayStateChange(currentPlayPost, false, playState);
        }

    }


    @Override
    public void onPrepare(int duration) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onPrepare(duration);
        }
    }

    @Override
    public void onProgress(AudioInfo audioInfo, int currentPostion) {

        if (mediaProcessListener != null) {
            mediaProcessListener.onProgress(audioInfo, currentPostion);
        }
    }


    /**
     * Only post audio has its position stored; other audio is ignored.
     */
    public void onProgressStateChange(AudioInfo audio, int currentPostion) {

        if (audio != null && audio.isPostAudio()) {

            audio.setPosition(currentPostion);
            AudioProgressStore.getInstance().add(audio);
        }

    }



    @Override
    public void onStartPlay(AudioInfo audioInfo, int duration) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onStartPlay(audioInfo, duration);
        }
    }

    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean clearProgess) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onStopPlay(audioInfo, clearProgess);
        }
    }

    /**
     * Pauses the active audio. When Utils.hasJellyBean is true and a notification is shown,
     * refreshes it with the current post's title or author name and no progress.
     */
    public void pause() {
        if (musicBinder != null) {
            pause(null);
            if (Utils.hasJellyBean() && getNotificationHelper().isPlayNotificationShown() && currentPlayPost != null) {
                String text = TextUtils.isEmpty(currentPlayPost.getTitle()) ? currentPlayPost.getAuthor().getName() : currentPlayPost.getTitle();
                updateNotification(text, null, null, false, false);
            }
        }
    }

    /**
     * A null audioInfo means activeAudio. A post audio still preparing is handled as a pause at
     * the current progress through onPausePlay and pauseAndSaveProgress. Any other audio gets
     * transaction 2 with an analytics event. The foreground notification is removed when
     * Utils.hasJellyBean is false; otherwise a shown notification is refreshed for post audio.
     */
    public void pause(AudioInfo audioInfo) {

        if (musicBinder != null) {

            if (audioInfo == null) {
                audioInfo = activeAudio;
            }

            if (audioInfo != null && audioInfo.isPostAudio() && (audioInfo.getState() == AudioInfo.PREPARE)) {
                int currentPosition = getPlayingProgress();
                onPausePlay(audioInfo, currentPosition);
                pauseAndSaveProgress(false);
                audioInfo.setState(3);
            } else {

                try {

                    if (audioInfo != null) {
                        Map<String, String> params = new HashMap<>();
                        params.put("name", audioInfo.getId());
                        AnalyticsManager.getAnalyticsLogger().logEvent("c_pause_" + currentPid, params);
                    }

                    musicBinder.transact(2, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    if (!Utils.hasJellyBean() && getAudioPlayService() != null) {
                        getAudioPlayService().stopForeground(true);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                setPlaying(false);

                if (currentPlayPost != null) {
                    if (audioInfo != null && audioInfo.isPostAudio() && getNotificationHelper().isPlayNotificationShown()) {
                        String text = TextUtils.isEmpty(currentPlayPost.getTitle()) ? currentPlayPost.getAuthor().getName() : currentPlayPost.getTitle();
                        updateNotification(text, null, null, false, false);
                    }
                }
            }
        }
    }

    /**
     * Returns true when something was playing and has now been disturbed and fully stopped with
     * its position saved; false when nothing was playing.
     */
    public boolean pauseByRecord() {

        boolean pause = false;

        if (isPlaying() || (activeAudio != null && activeAudio.isPlaying())) {
            disturb();
            forceStopAudio(false);
            pause = true;
        }

        return pause;
    }


    /**
     * Returns false without an active audio.
     */
    public boolean play() {

        boolean result = false;
        if (activeAudio != null) {
            result = play(activeAudio);
        }

        return result;
    }

    /**
     * Plays the active audio from progress, always without creating a post notification;
     * alternativeInfo is -1.
     */
    public boolean play(int progress) {
        boolean result = false;

        if (activeAudio != null) {
            result = startPlayback(activeAudio, progress, -1, false);
        }

        return result;
    }

    /**
     * Resumes from the stored position; anything below 1 becomes -1. Example: stored 0 sends -1
     * and leaves pauseProgress alone; stored 5000 sends 5000 and sets pauseProgress to 5000.
     */
    public boolean play(AudioInfo audioInfo) {

        long progress = AudioProgressStore.getInstance().getProgress(audioInfo.getId());

        if (progress < 1) {
            progress = -1;
        }

        return startPlayback(audioInfo, progress, -1, true);
    }

    public void playPlayList(boolean autoPlay) {

        //当为自定义定时关闭时，不播放下一个
        if (PlayListController.getInstance().isTimerStop() == false) {
            // autoPlay first clears the current post and active audio, so the next item starts
            // fresh.
            if (autoPlay) {
                reset();
            }

            PlayListController.getInstance().play();
        }
    }

    /**
     * Holds a single base listener; a new one replaces the old.
     */
    public void registerBasePlayListener(PlayStateChangeListener baseListener) {
        if (basePlayListener != baseListener) {
            this.basePlayListener = baseListener;
        }
    }

    /**
     * Holds a single listener; registering another replaces it.
     */
    public void registerPlayStateChangeListener(PlayStateChangeListener playStateChangeListener) {
        if (this.playStateChangeListener != playStateChangeListener) {
            this.playStateChangeListener = playStateChangeListener;
        }
    }


    public void registerProcessListener(MediaProcessListener mediaProcessListener) {
        this.mediaProcessListener = mediaProcessListener;
    }

    /**
     * Sends the audio as a Parcelable with transaction 3, marks playing true and updates the
     * notification with progress, using the author name when the post has no title.
     */
    public void replay(AudioInfo audioInfo) {

        if (musicBinder != null) {
            try {
                Parcel data = Parcel.obtain();
                data.writeParcelable(audioInfo, 1);
                musicBinder.transact(3, data, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                data.recycle();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setPlaying(true);
            if (currentPlayPost != null) {
                String title;
                if (TextUtils.isEmpty(currentPlayPost.getTitle())) {
                    title = currentPlayPost.getAuthor().getName();

                } else {
                    title = currentPlayPost.getTitle();
                }
                updateNotification(title, null, null, true, false);
            }
        }
    }

    /**
     * Marks the current post's audio and the active audio stopped and keeps the active audio's
     * position before dropping both, then resets the play mode. A current post must have an audio.
     */
    public void reset() {


        if (currentPlayPost != null) {
            currentPlayPost.getAudio().setState(4);
            currentPlayPost = null;
        }

        if (activeAudio != null) {
            // the post left keeps its position, to go on from there when played again
            onProgressStateChange(activeAudio, getPlayingProgress());
            activeAudio.setState(4);
            activeAudio = null;
        }

        setPlaying(false);

        resetPlayMode();

    }

    public void resetPlayMode() {
        playMode = PlayMode.MODE_ORDER_PLAY;
    }

    public void resetPlayTime() {
        playTime = TimerDialogBuilder.PlayTime.PLAY_TIMER_SHUTDOWN;
    }

    /**
     * Undoes a disturbance. If the play list reports a timer stop, disturbed is cleared, playback
     * is paused and false is returned. Otherwise a disturbed post audio, or one whose id contains
     * MAGIC_AUDIO_ID, plays again directly, and any other audio hands over to the play list.
     * Returns true only when a disturbance was resumed.
     */
    public boolean resumeDisturbPlay() {

        boolean result = false;

        if (PlayListController.getInstance().isTimerStop()) {
            disturbed = false;
            pause();
        } else if (disturbed) {
            disturbed = false;
            if (activeAudio != null) {
                if (activeAudio.isPostAudio() || activeAudio.getId().indexOf("MAGIC_AUDIO_ID") >= 0) {
                    this.play(activeAudio);
                } else {
                    playPlayList(false);
                }
                updatePlayState();
            }

            result = true;
        }

        return result;
    }

    /**
     * Transaction 8 with no arguments, the counterpart of forward's 7.
     */
    public void rewind() {
        if (musicBinder != null) {
            try {
                musicBinder.transact(8, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    public void seekTo(long progress) {
        if (musicBinder != null) {

            try {

                musicBinder.transact(4, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    public void setActiveAudio(AudioInfo activeAudio) {
        this.activeAudio = activeAudio;
    }

    public void setActiveAudioDuration(int activeAudioDuration) {
        this.activeAudioDuration = activeAudioDuration;
    }



    public void setCurrentPid(String currentPid) {
        this.currentPid = currentPid;
    }

    public void setLastActiveAudio(AudioInfo lastActiveAudio) {
        this.lastActiveAudio = lastActiveAudio;
    }

    public void setLastPlayButton(AudioPlayButton lastPlayButton) {
        this.lastPlayButton = lastPlayButton;
    }

    public void setLastPost(PostInfo lastPost) {
        this.lastPost = lastPost;
    }

    /**
     * Must be set before playback commands take effect; until then they return without doing
     * anything.
     */
    public void setMusicBinder(IBinder musicBinder) {
        this.musicBinder = musicBinder;
    }

    public void setPauseProgress(int pauseProgress) {
        this.pauseProgress = pauseProgress;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public void setPlayTime(String text, TimerDialogBuilder.PlayTime playTime) {

        this.playTime = playTime;

    }

    public void setPlayTime(TimerDialogBuilder.PlayTime playTime) {
        this.playTime = playTime;
    }

    public void setPlayTimerCallBack(PlayTimerCallBack playTimerCallBack) {
        this.playTimerCallBack = playTimerCallBack;
    }

    /**
     * Sets currentPlayPost, which notifications and the seek helpers read.
     */
    public void setPlayedPost(PostInfo playedPost) {
        this.currentPlayPost = playedPost;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setPlayingProgress(int playingProgress) {
        this.playingProgress = playingProgress;
    }


    /**
     * Fast seeking acts only while a post is current and the audio service can be reached.
     */
    public void startBackForward() {

        if (currentPlayPost != null && getAudioService() != null) {
            getAudioService().startFastBackward();
        }
    }

    /**
     * The id variant also requires id to equal the current post id, ignoring case.
     */
    public void startBackForward(String id) {

        if (currentPlayPost != null && getAudioService() != null) {
            if (currentPlayPost.getId().equalsIgnoreCase(id)) {
                getAudioService().startFastBackward();
            }
        }
    }

    public void startFastForward() {
        if (currentPlayPost != null && getAudioService() != null) {
            getAudioService().startFastForward();
        }
    }

    public void startFastForward(String id) {
        if (currentPlayPost != null && getAudioService() != null) {
            if (currentPlayPost.getId().equalsIgnoreCase(id)) {
                getAudioService().startFastForward();
            }
        }
    }

    public void stop() {
        stop(true);
    }

    /**
     * Sends transaction 6 after logging a stop event; clearNo also dismisses the notification.
     * playing is cleared even when the transaction fails.
     */
    public void stop(boolean clearNo) {

        if (musicBinder != null) {

            if (activeAudio != null) {

                Map<String, String> params = new HashMap<>();
                params.put("name", activeAudio.getId());
                AnalyticsManager.getAnalyticsLogger().logEvent("c_stop_" + currentPid, params);
            }

            try {

                musicBinder.transact(6, null, null, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            setPlaying(false);
            if (clearNo) {
                notificationHelper.dismissPlayNotification();
            }
        }
    }

    public void stopBackForward() {

        if (currentPlayPost != null && getAudioService() != null) {
            getAudioService().stopFastBackward();
        }
    }

    public void stopBackForward(String id) {

        if (currentPlayPost != null && getAudioService() != null) {
            if (currentPlayPost.getId().equalsIgnoreCase(id)) {
                getAudioService().stopFastBackward();
            }
        }
    }


    public void stopFastForward() {

        if (currentPlayPost != null && getAudioService() != null) {
            getAudioService().stopFastForward();
        }
    }

    public void stopFastForward(String id) {

        if (currentPlayPost != null && getAudioService() != null) {
            if (currentPlayPost.getId().equalsIgnoreCase(id)) {
                getAudioService().stopFastForward();
            }
        }
    }

    /**
     * Toggles between order play and single cycle and returns the new mode.
     */
    public PlayMode switchPlayMode() {

        if (isOrderPlay()) {
            playMode = PlayMode.MODE_SIGLE_CYCLE;
        } else {
            playMode = PlayMode.MODE_ORDER_PLAY;
        }

        return playMode;
    }

    /**
     * Clears only when the given listener is the registered one, so an older caller cannot remove
     * a newer listener.
     */
    public void unregisterBasePlayListener(PlayStateChangeListener baseListener) {
        if (basePlayListener == baseListener) {
            basePlayListener = null;
        }
    }

    public void unregisterPlayStateChangeListener(PlayStateChangeListener playStateChangeListener) {
        if (this.playStateChangeListener == playStateChangeListener) {
            this.playStateChangeListener = null;
        }
    }


    public void unregisterProcessListener(MediaProcessListener mediaProcessListener) {
        if (this.mediaProcessListener == mediaProcessListener) {
            this.mediaProcessListener = null;
        }
    }

    /**
     * makes the given audio (e.g. a comment's audio) the active one
     */
    public void updateCommentPlayInfo(AudioInfo audioInfo) {

        // A playing post audio is disturbed so it can resume later, and the play list is marked
        // disturbed; a paused one pauses the play list instead.
        if (audioInfo != null) {

            if (activeAudio != null && activeAudio.isPostAudio()) {
                if (activeAudio.isPlaying()) {
                    disturb();
                    PlayListController.getInstance().setDisturbed(true);
                } else {
                    PlayListController.getInstance().pausePlayList(true);
                }
            }

            // The old active audio becomes the last one; if its id differs and it is still
            // preparing, it is marked stopped.
            setLastActiveAudio(activeAudio);
            setActiveAudio(audioInfo);

            if (getLastActiveAudio() != null && !StringUtils.equals(getLastActiveAudio().getId(), audioInfo.getId()) && getLastActiveAudio().getState() == AudioInfo.PREPARE) {
                getLastActiveAudio().setState(4);
            }

        }
    }

    /**
     * Returns null when no post is current. Both texts pass through stripEmoji, and the
     * notification carries the play time text and the post id.
     */
    public Notification updateNotification(String title, String subText, Bitmap largeIcon, boolean showProgress, boolean showStop) {
        if (currentPlayPost == null) {
            return null;
        }
        return notificationHelper.updatePlayNotification(StringUtils.stripEmoji(title).toString(), StringUtils.stripEmoji(subText).toString(), getPlayTimeText(), largeIcon, showProgress, showStop,currentPlayPost.getId());
    }

    /**
     * Keeps a single button in the playing look: the previous one is set paused when a different
     * one arrives.
     */
    public void updatePlayButton(AudioPlayButton audioPlayButton) {
        if (lastPlayButton != null && audioPlayButton != lastPlayButton) {
            lastPlayButton.setButtonPaused();
        }
        this.lastPlayButton = audioPlayButton;
    }


    /**
     * update play info after user click play button
     */
    public void updatePlayInfo(final PostInfo postInfo) {

        // Called for each play click. It makes the clicked post's audio active, and the current
        // post too when it is a post audio.
        if (postInfo != null) {
            PlayLog.getInstance().appendAction(PlayLog.AudioPlayType.StartClick);
            AudioInfo currentAudio = postInfo.getAudio();
            if (currentAudio != null) {
                PlayLog.getInstance().checkIsLongAudio(currentAudio.isStreamAudio());

                // For the current post's audio, the new object copies the old state, so the
                // following toggle continues where playback is. Otherwise, while a different post
                // audio plays, transaction 10 announces the switch.
                if (isSameAsCurrentAudio(currentAudio)) {
                    currentAudio.setState(currentPlayPost.getAudio().getState());
                }

                else if (activeAudio != null && activeAudio.isPostAudio() && isPlaying()) {
                    sendSwitchAudio();
                }


                // Only post audio changes the current post; lastPost keeps the one before.
                if (currentAudio.isPostAudio()) {
                    setLastPost(currentPlayPost);
                    setPlayedPost(postInfo);
                }

                setLastActiveAudio(activeAudio);
                setActiveAudio(currentAudio);

                // Same cleanup as updateCommentPlayInfo: a different earlier audio left preparing
                // is marked stopped.
                if (getLastActiveAudio() != null && !StringUtils.equals(getLastActiveAudio().getId(), currentAudio.getId()) && getLastActiveAudio().getState() == AudioInfo.PREPARE) {
                    getLastActiveAudio().setState(4);
                }

                // A stopped audio is starting fresh, so a play history row is written in the
                // background.
                if (postInfo.getAudio().getState() == AudioInfo.STOPPED) {
                    new BaseAsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            MySqlLiteDataBase.getInstance().insertPlayHistory(postInfo);
                            return null;
                        }
                    }.originalExecute();
                }

            }

        }

    }


    /**
     * Tells the audio service the state changed, when the service can be reached.
     */
    public void updatePlayState() {

        if (getAudioService() != null) {
            getAudioService().onPlayStateChange();
        }
    }


    /**
     * Picks what to play. A downloaded file for the URL wins; a URL that equals the file path and
     * starts with a slash is used as the path itself. With no connection and no downloaded file, a
     * toast is shown instead. Example: an online audio with no download and a connection gets the
     * value from isAudioAlreadyDownload, possibly empty, and togglePlayWithPath decides.
     */
    public void updatePlayState(AudioInfo audio) {

        if (audio != null && !TextUtils.isEmpty(audio.getUrl())) {

            boolean exist = true;

            String filePath = AudioFetcher.isAudioAlreadyDownload(audio.getUrl());

            File file = AudioUtil.getDownloadedFile(audio.getUrl());

            if (file.exists()) {
                filePath = file.getPath();
            } else {
                exist = false;
            }

            if (StringUtils.equals(audio.getUrl(), audio.getFilePath()) && audio.getUrl().startsWith("/")) {
                filePath = audio.getUrl();
            }

            if (!NetworkUtil.hasConnection() && !exist) {
                Toaster.toastShort(R.string.error_network_unknown);
            } else {
                togglePlayWithPath(audio, filePath);

            }

        }

    }


    /**
     * Notifies the timer callback if one is set.
     */
    public void updatePlayTimerState() {
        if (this.playTimerCallBack != null) {
            this.playTimerCallBack.onTimerUpdate();
        }
    }

}
