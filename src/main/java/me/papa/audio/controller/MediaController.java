/*
 * Acts as the single app-wide control point for a bound audio playback service, reached through
 * getInstance. Commands travel to the service as one-way Binder transactions identified by integer
 * codes, with arguments packed into a Parcel. State comes back through the do* methods, which
 * update this object and the PREPARE/PLAYING/PAUSED/STOPPED state on AudioInfo objects. The on*
 * overrides pass those callbacks on to one registered MediaProcessListener. For post audio, the
 * playback position is kept in AudioProgressStore and, keyed by author id, in the local database,
 * so playback can later resume. setMusicBinder must be called first: until then most commands
 * return without doing anything.
 */
package me.papa.audio.controller;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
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
import me.papa.listener.MediaProcessListener;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.notification.NotificationHelper;
import me.papa.service.AudioPlayService;
import me.papa.service.AudioProgressStoreService;
import me.papa.utils.AudioHelper;
import me.papa.utils.NetworkUtil;
import me.papa.utils.PlayLog;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.player.AudioPlayButton;

/**
 * The on* overrides of MediaProcessListener hand each callback to whichever listener is stored in
 * mediaProcessListener, so one UI component at a time receives the playback events.
 */
public class MediaController implements MediaProcessListener {

    /**
     * Name passed to getSystemService by getInstance; a context must answer this name with the
     * controller instance, otherwise getInstance throws.
     */
    public final static String MEDIA_CONTROLLER = "me.papa.MediaController";

    /**
     * Binder of the playback service; null until setMusicBinder. getAudioPlayService casts it to
     * AudioPlayService.AudioBinder, so only that binder type may be set here.
     */
    private IBinder musicBinder;
    /**
     * Audio currently chosen for playback, set by updatePlayInfo or updateCommentPlayInfo; it may
     * be post audio or other audio (isPostAudio false).
     */
    private AudioInfo activeAudioInfo;
    /**
     * Controller-side flag, not read back from the player: doProgress, replay and playAudio set it
     * true, and the pause, stop and reset paths set it false.
     */
    private boolean playing;
    /**
     * Last position reported to doProgress; pause and stop paths copy it into the audio position
     * before saving.
     */
    private int playingProgress;
    /**
     * Set through doGetMaxlength, which playAudio feeds with the audio length times 1000;
     * isPlayEnd compares it with playingProgress.
     */
    private int activeAudioDuration;
    /**
     * One slot per listener kind: registering a new listener replaces the previous one instead of
     * adding to it.
     */
    private MediaProcessListener mediaProcessListener;
    private PlayStateChangeListener playStateChangeListener;
    private PlayStateChangeListener basePlayListener;
    private NotificationHelper notificationHelper;
    private PlayMode playMode = PlayMode.MODE_DEFAULT;
    /**
     * Post whose audio was last selected through updatePlayInfo; supplies the notification text
     * and the author id used for the database progress records.
     */
    private PostInfo currentPlayPost;
    private PlayTimerCallBack playTimerCallBack;
    /**
     * Position remembered when post audio pauses or is interrupted; doStartPlay and doStopPlay
     * reset it to 0, and isLastAudioComment treats a value above 0 as a pending pause.
     */
    private int pausePostProgress;
    /**
     * Previous currentPlayPost, moved here by updatePlayInfo just before a new post replaces it.
     */
    private PostInfo lastPost;
    private String currentPid;
    /**
     * Previous activeAudioInfo, saved each time a new audio becomes active so its leftover state
     * can be reset.
     */
    private AudioInfo lastActiveAudioInfo;
    private AudioPlayButton lastPlayButton;
    /**
     * True from disturb until resumeDisturbPlay or until post audio starts in playAudio; it stops
     * disturb from pausing twice and tells resumeDisturbPlay whether there is anything to resume.
     */
    private boolean disturbed = false;

    private PlayTime playTime = PlayTime.PLAYER_TIMER_SHUTDOWN;

    /**
     * Caller must ensure currentPlayPost is set. A create time of 0 gives only the audio length
     * text; any other value gives "formatted time / length", for example the formatted create time
     * followed by " / " and the length text.
     */
    private String buildTimeText() {
        long createTimestamp = currentPlayPost.getCreateTime();
        return (createTimestamp == 0 ? Utils.getAudioTimeStr(currentPlayPost.getAudio().getLength(),true) :
                Utils.formatTime(currentPlayPost.getCreateTime()) + " / " + Utils.getAudioTimeStr(currentPlayPost.getAudio().getLength(),true));
    }

    /**
     * Only the notification helper is built here; the binder, listeners and playback state keep
     * their defaults until setters and callbacks fill them.
     */
    public MediaController(Context context) {
        notificationHelper = new NotificationHelper(context);
    }

    /**
     * Tries the given context first and then the application context; if neither returns the
     * controller the call throws IllegalStateException, so callers need no null check.
     */
    public static MediaController getInstance() {
        MediaController controller = (MediaController)
                AppContext.getContext().getSystemService(MEDIA_CONTROLLER);
        if (controller == null) {
            controller = (MediaController) AppContext.getContext().getApplicationContext().getSystemService(MEDIA_CONTROLLER);
        }
        if (controller != null) {
            return controller;
        }
        throw new IllegalStateException("AudioPlayControler not available");
    }

    /**
     * Only post audio keeps a resume point: it becomes PAUSED and the position is stored in
     * pausePostProgress, the audio object, AudioProgressStore and, when the paused audio is the
     * current post's audio, the author's database row. Other audio becomes STOPPED instead.
     */
    public void doPausePlay(AudioInfo audioInfo, int progress) {
        setPlaying(false);
        if (audioInfo != null) {
            if (!audioInfo.isPostAudio()) {
                audioInfo.setPlayState(AudioInfo.STOPPED);
                if (PlayListController.getInstance().isDisturbAudioPlay()){ //打乱了播放列表并且是评论播放完毕才去播放列表中再次播放列表
                    playPlayList(false);
                }
            } else {
                audioInfo.setPlayState(AudioInfo.PAUSED);
                setPausePostProgress(progress);
                audioInfo.setPositon(progress);
                AudioProgressStore.getInstance().add(audioInfo);
                //匹配保存
                if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils.equals(currentPlayPost.getAudio().getId(), audioInfo
                        .getId())) {
                    MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), progress);
                }
            }
        }
    }

    /**
     * playing is cleared even when audioInfo is null; only post audio also forgets its pause point
     * and clears the notification, so the next start of that post begins fresh.
     */
    public void doStopPlay(AudioInfo audioInfo) {
        setPlaying(false);
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.STOPPED);
        }
        if (audioInfo != null && audioInfo.isPostAudio()) {
            //每次重新播放就从头播放
            setPausePostProgress(0);
            clearPlayNotification();
        }
    }

    /**
     * A download that starts shows the audio as loading, the same PREPARE state doInit sets.
     */
    public void doDownloadStart(AudioInfo audioInfo) {
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.PREPARE);
        }
    }

    /**
     * A null result means nothing was downloaded, so the playlist simply moves on. For post audio,
     * playback starts only if the audio is still PREPARE; if its state changed while loading, the
     * playlist continues instead.
     */
    public void doDownloadFinished(AudioInfo audioInfo) {
        //没有下载完成的语音时继续播放列表
        if (audioInfo == null) {
            playPlayList(false);
        } else {
            //如果是评论则仅当如果是用户点击播放 才去播放
            if (audioInfo.isPostAudio()) {
                if (audioInfo != null && audioInfo.getPlayState() == AudioInfo.PREPARE) {
                    play(audioInfo);
                    // The PLAYING state goes on activeAudioInfo, the audio chosen earlier by
                    // updatePlayInfo, because play() does not change which audio is active.
                    if (activeAudioInfo != null) {
                        activeAudioInfo.setPlayState(AudioInfo.PLAYING);
                    }
                } else {
                    playPlayList(false);
                }
            } else {
                //非评论直接播放
                play(audioInfo);
                if (activeAudioInfo != null) {
                    activeAudioInfo.setPlayState(AudioInfo.PLAYING);
                }
            }
        }
    }

    public void doInit(AudioInfo audioInfo) {
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.PREPARE);
        }
    }

    /**
     * A length that arrives when no audio is active is ignored, so the duration never describes
     * audio that is no longer selected.
     */
    public void doGetMaxlength(int maxlength) {
        if (activeAudioInfo != null) {
            setActiveAudioDuration(maxlength);
        }

    }

    /**
     * When the finished audio belongs to a post with an author and the playlist stands on its last
     * entry, that author's pending-listen record is marked complete if more posts exist and
     * deleted otherwise.
     */
    public void doCompletePlay() {
        setPlaying(false);
        if (activeAudioInfo != null) {
            activeAudioInfo.setPlayState(AudioInfo.STOPPED);
            //更新待听状态
            if (currentPlayPost != null && currentPlayPost.getAuthor() != null
                    && PlayListController.getInstance().isLast()) {
                if (PlayListController.getInstance().isHasMorePost()) {
                    //不能删除数据库 只能更新状态。
                    MySqlLiteDataBase.getInstance().updateStanyTunedCompleteByUserId(currentPlayPost.getAuthor().getId());
                } else
                    MySqlLiteDataBase.getInstance().deleteStanyTunedByUserId(currentPlayPost.getAuthor().getId());
            }

        }


    }

    /**
     * For post audio, the start position comes from AudioProgressStore, with a floor of 1: a
     * stored 0 becomes 1, a stored 4200 stays 4200. The author's database progress is reset to 0
     * when the audio matches the current post.
     */
    public void doStartPlay(AudioInfo audioInfo, int progress) {
        if (audioInfo != null && audioInfo.isPostAudio()) {
            setPausePostProgress(0);
            //匹配重新更新从sq中读取当前audio位置
            long pausePostProgress =
                    AudioProgressStore.getInstance().getProgress(audioInfo.getId());
            //首次播放设置最小值为1从头开始
            audioInfo.setPositon(pausePostProgress >= 1 ? pausePostProgress : 1);
            AudioProgressStore.getInstance().add(audioInfo);
            //匹配保存
            if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils.equals(currentPlayPost.getAudio().getId(), audioInfo.getId())) {
                MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), 0);
            }
        }
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.PLAYING);
        }

        // An earlier audio that was still loading when this one started is set to STOPPED, so it
        // does not stay in PREPARE alongside the playing audio.
        if (lastActiveAudioInfo != null) {
            //上一个语音仍在下载中则重置为停止
            if (lastActiveAudioInfo.getPlayState() == AudioInfo.PREPARE) {
                lastActiveAudioInfo.setPlayState(AudioInfo.STOPPED);
            }
        }
    }

    /**
     * Each progress tick sets the playing flag again, so a tick after a pause makes the flag true
     * again.
     */
    public void doProgress(AudioInfo audioInfo, int progress) {
        setPlaying(true);
        setPlayingProgress(progress);
    }

    public void registerProcessListener(MediaProcessListener processListener) {
        mediaProcessListener = processListener;
    }

    /**
     * Clears only when the same instance is passed, so a listener that was already replaced cannot
     * unregister its successor.
     */
    public void unRegisterProcessListener(MediaProcessListener processListener) {
        if (mediaProcessListener == processListener) {
            mediaProcessListener = null;
        }
    }

    public MediaProcessListener getMediaProcessListener() {
        return mediaProcessListener;
    }


    /**
     * Registering the instance that is already stored changes nothing; any other instance replaces
     * it.
     */
    public void registerPlayStateChangeListener(PlayStateChangeListener playListener) {
        if (playStateChangeListener != playListener) {
            playStateChangeListener = playListener;
        }
    }

    public void unregisterPlayStateChangeListener(PlayStateChangeListener playListener) {
        if (playStateChangeListener == playListener) {
            playStateChangeListener = null;
        }
    }


    /**
     * Second, independent slot; onPlayStateChange notifies it after playStateChangeListener, so
     * two components can follow state changes at once.
     */
    public void registerBasePlayListener(PlayStateChangeListener basePlayListener) {
        if (this.basePlayListener != basePlayListener) {
            this.basePlayListener = basePlayListener;
        }
    }

    public void unregisterBasePlayListener(PlayStateChangeListener basePlayListener) {
        if (this.basePlayListener == basePlayListener) {
            this.basePlayListener = null;
        }
    }

    /**
     * This and the relays below it do nothing when no process listener is registered.
     */
    @Override
    public void onGetMaxlength(int maxlength) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onGetMaxlength(maxlength);
        }
    }

    @Override
    public void onInit(AudioInfo audioInfo) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onInit(audioInfo);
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
    public void onStartPlay(AudioInfo audioInfo, int progress) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onStartPlay(audioInfo, progress);
        }
    }

    @Override
    public void onProgress(AudioInfo audioInfo, int progress) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onProgress(audioInfo, progress);
        }
    }

    @Override
    public void onPrepare(int borderSize) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onPrepare(borderSize);
        }
    }

    @Override
    public void onStopPlay(AudioInfo audioInfo, boolean newAudio) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onStopPlay(audioInfo, newAudio);
        }
    }

    @Override
    public void onPausePlay(AudioInfo audioInfo, int position) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onPausePlay(audioInfo, position);
        }
    }

    @Override
    public void onCompletePlay() {
        if (mediaProcessListener != null) {
            mediaProcessListener.onCompletePlay();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int num) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onBufferingUpdate(mp, num);
        }
    }

    @Override
    public void onDisturbPlay(AudioInfo audioInfo, int progress) {
        if (mediaProcessListener != null) {
            mediaProcessListener.onDisturbPlay(audioInfo, progress);
        }
    }

    /**
     * Buffering start and end change the current post audio's state and tell the state listeners;
     * every case is then passed on to the process listener, and the method returns false whatever
     * that listener returns.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (currentPlayPost != null) {
                    currentPlayPost.getAudio().setPlayState(AudioInfo.PREPARE);
                }
                onPlayStateChange(AudioHelper.State.Preparing);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (currentPlayPost != null) {
                    currentPlayPost.getAudio().setPlayState(AudioInfo.PLAYING);
                }
                onPlayStateChange(AudioHelper.State.Playing);
                break;
            default:
                break;
        }
        if (mediaProcessListener != null) {
            mediaProcessListener.onInfo(mp, what, extra);
        }
        return false;
    }

    public int getActiveAudioDuration() {
        return activeAudioDuration;
    }

    public void setActiveAudioDuration(int activeAudioDuration) {
        this.activeAudioDuration = activeAudioDuration;
    }

    public AudioInfo getActiveAudioInfo() {
        return activeAudioInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Only post audio has its position stored; progress of other audio is dropped.
     */
    public void onProgressStateChange(AudioInfo audioInfo, int progress) {
        if (audioInfo != null && audioInfo.isPostAudio()) {
            audioInfo.setPositon(progress);
            AudioProgressStore.getInstance().add(audioInfo);
        }
    }

    /**
     * Both listeners receive currentPlayPost, which may be null, and false for the playing
     * argument; the state argument is the only thing that varies.
     */
    public void onPlayStateChange(AudioHelper.State state) {
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChange(currentPlayPost, false, state);
        }

        if (basePlayListener != null) {
            basePlayListener.onPlayStateChange(currentPlayPost, false, state);
        }
    }

    public int getPlayingProgress() {
        return playingProgress;
    }

    public void setPlayingProgress(int playingProgress) {
        this.playingProgress = playingProgress;
    }

    public void setActiveAudioInfo(AudioInfo activeAudioInfo) {
        this.activeAudioInfo = activeAudioInfo;
    }

    /**
     * Returns null while no binder is set; callers check for null before use.
     */
    public AudioPlayService getAudioPlayService() {
        return musicBinder == null ? null : ((AudioPlayService.AudioBinder) musicBinder).getService();
    }

    /**
     * stopForeground(true) removes the notification tied to the service's foreground state; the
     * helper then dismisses its own copy as well.
     */
    public void clearPlayNotification() {
        if (getAudioPlayService() != null) {
            getAudioPlayService().stopForeground(true);
        }
        notificationHelper.dismissPlayNotification();
    }

    /**
     * Returns null without touching the notification when no post is current; otherwise both texts
     * are passed through StringUtils.stripEmoji and the time line is built from the current post.
     */
    public Notification updateNotification(String topText, String bottomText, Bitmap bitmap, boolean cancel, boolean replaceText) {
        if (currentPlayPost == null)
            return null;
        return notificationHelper.updatePlayNotification(StringUtils.stripEmoji(topText).toString()
                , StringUtils.stripEmoji(bottomText).toString()
                , buildTimeText(),
                bitmap,
                cancel,
                replaceText,
                currentPlayPost.getId());
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public PlayTime getPlayTime() {
        return playTime;
    }

    public void setPlayTime(PlayTime playTime) {
        this.playTime = playTime;
    }

    public void setPlayTime(String tag, PlayTime playTime) {
        this.playTime = playTime;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    public void resetPlayTime() {
        // 重置定时
        this.playTime = PlayTime.PLAYER_TIMER_SHUTDOWN;
    }

    /**
     * Toggles between the two modes: MODE_DEFAULT becomes MODE_SIGLE_CYCLE, and any other value
     * returns to MODE_DEFAULT.
     */
    public PlayMode switchPlayMode() {
        if (playMode == PlayMode.MODE_DEFAULT) {
            playMode = PlayMode.MODE_SIGLE_CYCLE;
        } else {
            playMode = PlayMode.MODE_DEFAULT;
        }
        return playMode;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public void resetPlayMode() {
        playMode = PlayMode.MODE_DEFAULT;
    }

    public void setCurrentPid(String currentPid) {
        this.currentPid = currentPid;
    }

    public String getCurrentPid() {
        return currentPid;
    }

    public void setMusicBinder(IBinder binder) {
        this.musicBinder = binder;
    }

    public IBinder getMusicBinder() {
        return musicBinder;
    }

    /**
     * True when fewer than 500 units remain, in the units given to setActiveAudioDuration:
     * duration 30000 with progress 29600 leaves 400, so the result is true.
     */
    public boolean isPlayEnd() {
        return activeAudioDuration - playingProgress < 500;
    }

    public void setPlayTimerCallBack(PlayTimerCallBack playTimerCallBack) {
        this.playTimerCallBack = playTimerCallBack;
    }

    public int getPausePostProgress() {
        return pausePostProgress;
    }

    public void setPausePostProgress(int pausePostProgress) {
        this.pausePostProgress = pausePostProgress;
    }

    public PostInfo getCurrentPlayPost() {
        return currentPlayPost;
    }

    /**
     * Sets currentPlayPost, the post used for notifications and author-keyed progress.
     */
    public void setPlayedPost(PostInfo currentPlayPost) {
        this.currentPlayPost = currentPlayPost;
    }

    public PostInfo getLastPost() {
        return lastPost;
    }

    public void setLastPost(PostInfo lastPost) {
        this.lastPost = lastPost;
    }



    public AudioInfo getLastActiveAudioInfo() {
        return lastActiveAudioInfo;
    }

    public void setLastActiveAudioInfo(AudioInfo lastActiveAudioInfo) {
        this.lastActiveAudioInfo = lastActiveAudioInfo;
    }

    public void setLastPlayButton(AudioPlayButton lastPlayButton) {
        this.lastPlayButton = lastPlayButton;
    }

    /**
     * activeAudioInfo must already hold the audio that takes over, since the post branch reads it
     * without a null check. When that audio is not post audio, the interrupted post audio is
     * PAUSED with its position kept; when another post audio took over, it is STOPPED.
     */
    public void doDisturbPlay(AudioInfo audioInfo, int progress) {
        if (audioInfo != null && audioInfo.isPostAudio()) {
            audioInfo.setPositon(progress);
            AudioProgressStore.getInstance().add(audioInfo);
            if (!activeAudioInfo.isPostAudio()) {
                audioInfo.setPlayState(AudioInfo.PAUSED);
                setPausePostProgress(progress);
            } else {
                audioInfo.setPlayState(AudioInfo.STOPPED);
            }
            //匹配保存
            if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils
                    .equals(currentPlayPost.getAudio().getId(), audioInfo.getId())) {
                MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), progress);
            }
        } else if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.STOPPED);
        }
    }

    /**
     * Timer choice stored in playTime; this class only stores it, returns it and resets it to
     * PLAYER_TIMER_SHUTDOWN.
     */
    public static enum PlayTime {
        PLAYER_TIMER_SHUTDOWN,
        PLAYER_TIMER_FIVE_MINITES,
        PLAYER_TIMER_TEN_MINITES,
        PLAYER_TIMER_FIFTEEN_MINITES,
        PLAYER_TIMER_THIRTY_MINITES,
        PLAYER_TIMER_FORTYFIVE_MINITES,
        PLAYER_TIMER_ONE_HOUR,
        PLAYER_TIMER_UNTIL_OVER
    }

    /**
     * switchPlayMode toggles between these values, and playAudio resets to MODE_DEFAULT whenever
     * the audio differs from the current post's audio.
     */
    public static enum PlayMode {
        MODE_SIGLE_CYCLE,//单曲循环
        MODE_DEFAULT //默认
    }

    /**
     * 播放状态改变监听
     */
    public static interface PlayStateChangeListener {
        /**
         * 播放状态改变
         */
        public void onPlayStateChange(PostInfo post, boolean playing, AudioHelper.State pause);

    }

    /**
     * Called through updatePlayTimerState; at most one callback is held at a time.
     */
    public static interface PlayTimerCallBack {
        public void onUpdate();
    }

    /**
     * Returns false when no audio is active; otherwise plays the active audio from its stored
     * position.
     */
    public boolean play() {
        AudioInfo audioInfo = getActiveAudioInfo();
        return audioInfo != null ? play(audioInfo) : false;
    }

    /**
     * audioInfo must not be null. A stored position below 1 is passed as -1, meaning no start
     * offset: stored 0 becomes -1, while stored 3000 starts at 3000. The length is always -1.
     */
    public boolean play(AudioInfo audioInfo) {
        long pausePostProgress =
                AudioProgressStore.getInstance().getProgress(audioInfo.getId());
        return playAudio(audioInfo, pausePostProgress < 1 ? -1 : pausePostProgress, -1);
    }

    /**
     * Same as stop(true), which also dismisses the play notification.
     */
    public void stop() {
        stop(true);
    }

    /**
     * After pausing the active audio, on Jelly Bean and later with the notification shown, the
     * notification is refreshed with the post title, or the author name when the title is empty.
     */
    public void pause() {
        if (getMusicBinder() == null) {
            return;
        }
        pause(null);
        if (Utils.hasJellyBean() && getNotificationHelper().isPlayNotificationShown() && getCurrentPlayPost() != null) {
            updateNotification(TextUtils.isEmpty(getCurrentPlayPost().getTitle()) ?
                    getCurrentPlayPost().getAuthor().getName() : getCurrentPlayPost().getTitle(),
                    null, null, false, false);
        }
    }

    /**
     * A null argument means the active audio. Post audio still in PREPARE is loading, so it is
     * stopped instead of paused: stream audio saves its progress and sends the pause code, while
     * other audio gets a full stop. In both cases it ends STOPPED.
     */
    public void pause(AudioInfo audioInfo) {
        if (getMusicBinder() == null) {
            return;
        }
        if (audioInfo == null) {
            audioInfo = getActiveAudioInfo();
        }
        if (audioInfo != null && audioInfo.isPostAudio() && audioInfo.getPlayState() == AudioInfo.PREPARE) {
            if (audioInfo.isStreamAudio()) {
                onPausePlay(audioInfo, getPlayingProgress());
                pauseAndSaveProgress(false);
                audioInfo.setPlayState(AudioInfo.STOPPED);
            } else {
                stop();
                audioInfo.setPlayState(AudioInfo.STOPPED);
            }

        } else {
            // Any audio that is not loading post audio takes this path: it logs a "<pid>_c_pause"
            // analytics event and sends transaction 2 without data.
            try {
                if (audioInfo != null) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("name", audioInfo.getId());
                    AnalyticsManager.getAnalyticsLogger().logEvent(getCurrentPid() + "_c_pause", params);
                }
                musicBinder.transact(2, null, null, Binder
                        .FLAG_ONEWAY);
                // Below Jelly Bean the foreground state and its notification are dropped on pause;
                // on later versions the notification stays and is refreshed below.
                if (!Utils.hasJellyBean() && getAudioPlayService() != null) {
                    getAudioPlayService().stopForeground(true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Because exceptions are caught above, the flag is cleared even when the transaction
            // failed.
            setPlaying(false);
            if (getCurrentPlayPost() != null && audioInfo != null && audioInfo.isPostAudio() &&
                    getNotificationHelper().isPlayNotificationShown()) {
                updateNotification(TextUtils.isEmpty(getCurrentPlayPost().getTitle()) ?
                        getCurrentPlayPost().getAuthor().getName() : getCurrentPlayPost().getTitle
                        (), null, null, false, false);
            }
        }
    }

    /**
     * Sends the audio itself as a Parcelable with transaction 3, then sets the playing flag and
     * refreshes the notification with cancel set to true.
     */
    public void replay(AudioInfo audioInfo) {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            Parcel target = Parcel.obtain();
            target.writeParcelable(audioInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            musicBinder.transact(3, target, null,
                    Binder.FLAG_ONEWAY);
            target.recycle();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlaying(true);
        if (getCurrentPlayPost() != null) {
            updateNotification(TextUtils.isEmpty(getCurrentPlayPost().getTitle()) ?
                    getCurrentPlayPost().getAuthor().getName() : getCurrentPlayPost().getTitle(),
                    null, null, true, false);
        }
    }

    public void seekTo(long whereto) {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            musicBinder.transact(4, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rewind() {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            musicBinder.transact(8, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void forward() {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            musicBinder.transact(7, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * audioInfo must not be null; only its URL is written to the parcel, sent with transaction 5.
     */
    public void download(AudioInfo audioInfo) {
        if (getMusicBinder() == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeString(audioInfo.getUrl());
        try {
            musicBinder.transact(5, parcel, null,
                    Binder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        parcel.recycle();
    }

    /**
     * True only while the flag says playing and the active audio is post audio whose id equals the
     * post's audio id.
     */
    public boolean isPlayingPost(PostInfo topicInfo) {
        return isPlaying() && topicInfo != null && topicInfo.getAudio() != null &&
                getActiveAudioInfo()
                        != null &&
                getActiveAudioInfo().isPostAudio() && StringUtils.equals(getActiveAudioInfo()
                .getId(), topicInfo.getAudio().getId());
    }

    /**
     * Requires more than one playlist entry; a playlist holding a single item does not count.
     */
    public boolean isPlayingPlayList() {
        return isPlaying() && !PlayListController.getInstance().isEmpty() &&
                PlayListController.getInstance().getPlayList().size() > 1;
    }

    /**
     * Asks the service's player to publish its state again; does nothing while no service is
     * bound.
     */
    public void updatePlayState() {
        if (getAudioPlayService() != null) {
            getAudioPlayService().getAudioPlayer().onPlayStateChange();
        }
    }

    /**
     * Runs when either the flag or the active audio reports playing. It marks the playback as
     * disturbed, pauses it and then stops it without saving progress through the service. The true
     * return means a later resumeDisturbPlay has something to resume.
     */
    public boolean pauseByRecord() {
        if (isPlaying() ||
                (getActiveAudioInfo() != null && getActiveAudioInfo().isPlaying())) {
            disturb();
            forceStopAudio(false);
            return true;
        }
        return false;
    }

    /**
     * Once disturbed is set, further calls do nothing. The flag is set only when no audio is
     * active or the active audio is playing, but the pause runs on every first call.
     */
    public void disturb() {
        if (!disturbed) {
            if (activeAudioInfo == null || activeAudioInfo.isPlaying()) {
                disturbed = true;
            }
            pause();
        }
    }

    /**
     * Non-post audio whose id lacks "MAGIC_AUDIO_ID" resumes by playing the playlist; any other
     * active audio is replayed from its stored position. Returns true whenever the flag was set,
     * even if no audio was active.
     */
    public boolean resumeDisturbPlay() {
        if (disturbed) {
            disturbed = false;
            if (activeAudioInfo != null) {
                if (!activeAudioInfo.isPostAudio() && activeAudioInfo.getId().indexOf("MAGIC_AUDIO_ID") < 0) {
                    playPlayList(false);
                } else {
                    play(activeAudioInfo);
                }
                updatePlayState();
            }
            return true;
        }
        return false;
    }

    /**
     * 强制停止消息播放
     */
    public void forceStopAudio(boolean saveProgress) {
        // Only post audio that is not yet STOPPED has its position saved: playingProgress is
        // copied into it before it is marked STOPPED and stored. saveProgress additionally starts
        // AudioProgressStoreService.
        if (activeAudioInfo != null && activeAudioInfo.isPostAudio() && activeAudioInfo
                .getPlayState() != AudioInfo.STOPPED) {
            activeAudioInfo.setPositon(getPlayingProgress());
            activeAudioInfo.setPlayState(AudioInfo.STOPPED);
            if (saveProgress) {
                AudioProgressStoreService.start(101);
            }
            AudioProgressStore.getInstance().add(activeAudioInfo);
        }
        // Listeners hear Stopped before the notification is cleared and the service is told to
        // stop; the shown flag is then cleared so later pause and play paths do not refresh a
        // notification that no longer exists.
        onPlayStateChange(AudioHelper.State.Stopped);
        clearPlayNotification();
        //重置正在播放的语音和进度条
        stop();
        //标记Noti没有显示
        getNotificationHelper().setPlayNotificationShown(false);
    }

    /**
     * When the given post carries the same audio id as the current post, its audio object is
     * replaced by the current one, so both posts share a single play state; an empty current id
     * never matches.
     */
    public boolean isPlayingPostAndReplace(PostInfo post) {
        if (post != null && post.getAudio() != null && this.currentPlayPost != null && this
                .currentPlayPost.getAudio() != null && !TextUtils
                .isEmpty(this.currentPlayPost.getAudio().getId()) && StringUtils.equals(this
                .currentPlayPost.getAudio().getId(), post.getAudio().getId())) {
            post.setAudio(this.currentPlayPost.getAudio());
            return true;
        }
        return false;
    }

    /**
     * 是否与当前帖子的语音相同且未停止
     */
    public boolean isSameCurrentPostAudioNotStop(AudioInfo audioInfo) {
        if (audioInfo != null && currentPlayPost != null && currentPlayPost.getAudio() != null
                && currentPlayPost.getAudio().getPlayState() != AudioInfo.STOPPED && !TextUtils
                .isEmpty(currentPlayPost.getAudio().getId()) && StringUtils.equals(currentPlayPost
                .getAudio().getId(), audioInfo.getId())) {
            return true;
        }
        return false;
    }

    /**
     * Compares with activeAudioInfo, not with the playing flag, so it also matches paused or
     * loading audio; an empty id never matches.
     */
    public boolean isSameAudioAsPlaying(AudioInfo audioInfo) {
        return (audioInfo != null && !TextUtils.isEmpty(audioInfo.getId()) && activeAudioInfo !=
                null && StringUtils.equals(activeAudioInfo.getId(), audioInfo.getId()));
    }

    public boolean isSameAsCurrentPostAudio(AudioInfo audioInfo) {
        return (audioInfo != null && currentPlayPost != null && currentPlayPost.getAudio() != null
                && !TextUtils.isEmpty(currentPlayPost.getAudio().getId()) && StringUtils.equals
                (currentPlayPost.getAudio().getId(), audioInfo.getId()));
    }

    public boolean isSameAsCurrentPostAudio(String id) {
        return (!TextUtils.isEmpty(id) && currentPlayPost != null && currentPlayPost.getAudio() !=
                null &&
                !TextUtils.isEmpty(currentPlayPost.getAudio().getId()) && StringUtils.equals
                (currentPlayPost.getAudio().getId(), id));
    }

    public boolean isSameAsLastPostAudio(AudioInfo audioInfo) {
        return (audioInfo != null && lastPost != null && lastPost.getAudio() != null
                && !TextUtils.isEmpty(lastPost.getAudio().getId()) && StringUtils.equals(lastPost
                .getAudio().getId(), audioInfo.getId()));
    }

    /**
     * saveProgress true first runs reset(), dropping the current post and active audio, before
     * transaction 9 is sent. Only RemoteException is caught here, and musicBinder must already be
     * set.
     */
    public void playPlayList(boolean saveProgress) {
        try {
            if (saveProgress) {
                reset();
            }
            musicBinder.transact(9, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a "<pid>_c_stop" event for the active audio, sends transaction 6 and clears the flag;
     * major decides whether the play notification is dismissed too.
     */
    public void stop(boolean major) {
        if (getMusicBinder() == null) {
            return;
        }
        if (activeAudioInfo != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", activeAudioInfo.getId());
            AnalyticsManager.getAnalyticsLogger().logEvent(getCurrentPid() + "_c_stop", params);
        }
        try {
            musicBinder.transact(6, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlaying(false);
        if (major) {
            getNotificationHelper().dismissPlayNotification();
        }
    }

    /**
     * Both objects are marked STOPPED before the references are dropped, so any other holder of
     * the same objects also sees them stopped; the play mode returns to default.
     */
    public void reset() {
        //重置了正在播放的语音
        if (currentPlayPost != null) {
            currentPlayPost.getAudio().setPlayState(AudioInfo.STOPPED);
            currentPlayPost = null;
        }
        if (activeAudioInfo != null) {
            activeAudioInfo.setPlayState(AudioInfo.STOPPED);
            activeAudioInfo = null;
        }
        setPlaying(false);
        resetPlayMode();
    }

    /**
     * Acts only while post audio is really playing. It pauses that audio, saving the position in
     * the same places as doPausePlay, stops the player, stores the position again and asks the
     * playlist to play its current entry.
     */
    public void handSetModeChange() {
        if (isPlaying() && getActiveAudioInfo() != null && getActiveAudioInfo().isPostAudio() &&
                getActiveAudioInfo().getPlayState() == AudioInfo.PLAYING) {
            getActiveAudioInfo().setPlayState(AudioInfo.PAUSED);
            setPausePostProgress(getPlayingProgress());
            getActiveAudioInfo().setPositon(getPlayingProgress());
            AudioProgressStore.getInstance().add(getActiveAudioInfo());
            if (currentPlayPost != null && currentPlayPost.getAuthor() != null && StringUtils
                    .equals(currentPlayPost.getAudio().getId(), getActiveAudioInfo().getId())) {
                MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), getPlayingProgress());
            }
            stop();
            AudioProgressStore.getInstance().add(getActiveAudioInfo());
            //让播放列表继续播放原来的列表
            PlayListController.getInstance().playCurrent();
        }
    }

    /**
     * The seek helpers below do nothing without a current post or a bound service; the postId
     * overloads also require the current post id to match, ignoring case.
     */
    public void startFastForword() {
        if (currentPlayPost != null && getAudioPlayService() != null) {
            getAudioPlayService().getAudioPlayer().startFastForward();
        }
    }

    public void startFastForword(String postId) {
        if (currentPlayPost != null && getAudioPlayService() != null && currentPlayPost.getId()
                .equalsIgnoreCase(postId)) {
            getAudioPlayService().getAudioPlayer().startFastForward();
        }
    }

    public void stopFastForword() {
        if (currentPlayPost != null && getAudioPlayService() != null) {
            getAudioPlayService().getAudioPlayer().stopFastForward();
        }
    }

    public void stopFastForword(String postId) {
        if (currentPlayPost != null && getAudioPlayService() != null && currentPlayPost.getId()
                .equalsIgnoreCase(postId)) {
            getAudioPlayService().getAudioPlayer().stopFastForward();
        }
    }

    public void startBackForword() {
        if (currentPlayPost != null && getAudioPlayService() != null) {
            getAudioPlayService().getAudioPlayer().startFastBackward();
        }
    }

    public void startBackForword(String postId) {
        if (currentPlayPost != null && getAudioPlayService() != null && currentPlayPost.getId()
                .equalsIgnoreCase(postId)) {
            getAudioPlayService().getAudioPlayer().startFastBackward();
        }
    }

    public void stopBackForword() {
        if (currentPlayPost != null && getAudioPlayService() != null) {
            getAudioPlayService().getAudioPlayer().stopFastBackward();
        }
    }

    public void stopBackForword(String postId) {
        if (currentPlayPost != null && getAudioPlayService() != null && currentPlayPost.getId()
                .equalsIgnoreCase(postId)) {
            getAudioPlayService().getAudioPlayer().stopFastBackward();
        }
    }

    /**
     * Sends transaction 11; updatePlayInfo calls it when a different post audio is playing at the
     * moment a new one is selected.
     */
    private void notifySwitchAudio() {
        try {
            musicBinder.transact(11, null, null,
                    Binder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If this is the current post's audio, a fresh object for it copies the live play state; if
     * other post audio is playing, the service is told to switch. The check must run before
     * setPlayedPost replaces currentPlayPost.
     */
    public void updatePlayInfo(PostInfo postInfo) {
        if (postInfo != null) {
            PlayLog.getInstance().appendAction(PlayLog.AudioPlayType.StartClick);
            AudioInfo audioInfo = postInfo.getAudio();
            if (audioInfo != null) {
                PlayLog.getInstance().checkIsLongAudio(audioInfo.isStreamAudio());
                //这里只比较是否是当前audio。
                if (isSameAsCurrentPostAudio(audioInfo)) {
                    audioInfo.setPlayState(currentPlayPost.getAudio().getPlayState());
                } else if (activeAudioInfo != null && activeAudioInfo.isPostAudio() &&
                        isPlaying()) {
                    //要停止之前的正在播放的语音
                    notifySwitchAudio();
                }
                // Only post audio moves the current post into lastPost; other audio leaves the
                // current post in place.
                if (audioInfo.isPostAudio()) {
                    setLastPost(currentPlayPost);
                    setPlayedPost(postInfo);
                }
                setLastActiveAudioInfo(activeAudioInfo);
                setActiveAudioInfo(audioInfo);
                // A previous audio with a different id whose state equals 1 is reset to STOPPED,
                // so only the new audio keeps that state.
                if (getLastActiveAudioInfo() != null && !StringUtils.equals(getLastActiveAudioInfo()
                        .getId(), audioInfo.getId()) && getLastActiveAudioInfo().getPlayState()
                        == 1) {
                    getLastActiveAudioInfo().setPlayState(AudioInfo.STOPPED);
                }

                // Play history is written only when the audio starts from STOPPED; resuming a
                // paused or loading audio adds no entry.
                if (postInfo.getAudio().getPlayState() == AudioInfo.STOPPED) {
                    MySqlLiteDataBase.getInstance().insertPlayHistory(postInfo);
                }
            }
        }
    }

    /**
     * When post audio is active and playing, it is interrupted and the playlist is told to
     * continue it next; when it is active but not playing, the playlist is paused until this audio
     * finishes.
     */
    public void updateCommentPlayInfo(AudioInfo audioInfo) {
        if (audioInfo != null) {
            if (activeAudioInfo != null && activeAudioInfo.isPostAudio()) {
                if (activeAudioInfo.isPlaying()) {
                    // 评论是正在播放会先打断 完成会继续播放
                    disturb();
                    PlayListController.getInstance().setNextContinuePlayDisturbAudio(true);
                } else {
                    //如果不是播放中则完播后再播放列表。
                    PlayListController.getInstance().pausePlayList(true);
                }
            }

            setLastActiveAudioInfo(activeAudioInfo);
            setActiveAudioInfo(audioInfo);
            if (getLastActiveAudioInfo() != null && !StringUtils.equals(getLastActiveAudioInfo()
                    .getId(), audioInfo.getId()) && getLastActiveAudioInfo().getPlayState()
                    == 1) {
                getLastActiveAudioInfo().setPlayState(AudioInfo.STOPPED);
            }
        }
    }

    /**
     * The previous button is shown as paused only when a different button takes over; passing the
     * same button keeps its state.
     */
    public void updatePlayButton(AudioPlayButton button) {
        if (lastPlayButton != null && button != lastPlayButton) {
            lastPlayButton.setButtonPaused();
        }
        setLastPlayButton(button);
    }

    public void updatePlayTimerState() {
        if (playTimerCallBack != null) {
            playTimerCallBack.onUpdate();
        }
    }

    /**
     * Toggle handler for a play button. It looks for a local file in three places: the download
     * cache, then the offline download file, then the URL itself when it equals the file path and
     * starts with "/". The current state and whether a local file was found then decide between
     * pause, play, download and cancel.
     */
    public void updatePlayState(AudioInfo audioInfo) {
        if (audioInfo != null && !TextUtils.isEmpty(audioInfo.getUrl())) {
            String path = AudioFetcher.isAudioAlreadyDownload(audioInfo.getUrl());
            if (TextUtils.isEmpty(path)) {
                File localAudioFile = AudioUtil.getOfflineDownLoadedFilePath(audioInfo.getUrl());
                if (localAudioFile.exists()) {
                    path = localAudioFile.getPath();
                }
            }
            if (StringUtils.equals(audioInfo.getUrl(), audioInfo.getFilePath()) && audioInfo
                    .getUrl().startsWith("/")) {
                path = audioInfo.getUrl();
            }
            if (TextUtils.isEmpty(path)) {
                //没有过多等待逻辑
                if (audioInfo.isStreamAudio()) {
                    // Stream audio without a local file plays from the network. A tap while
                    // loading cancels it; a tap while playing pauses it; a tap while paused or
                    // stopped plays it if a connection exists, and otherwise shows a toast.
                    switch (audioInfo.getPlayState()) {
                        case AudioInfo.PREPARE:
                            doStopPlay(audioInfo);
                            onStopPlay(audioInfo, false);
                            interruptPlayback(false);
                            setPlaying(false);
                            updatePlayState();
                            break;
                        case AudioInfo.PLAYING:
                            pause(audioInfo);
                            audioInfo.setPlayState(AudioInfo.PAUSED);
                            break;
                        case AudioInfo.PAUSED:
                            setPlaying(false);
                            updatePlayState();
                            if (NetworkUtil.hasConnection()) {
                                audioInfo.setPlayState(AudioInfo.PREPARE);
                                play(audioInfo);
                            } else {
                                Toaster.toastShort(R.string.error_network_unkown);
                            }
                            break;
                        case AudioInfo.STOPPED:
                            setPlaying(false);
                            updatePlayState();
                            if (NetworkUtil.hasConnection()) {
                                play(audioInfo);
                                audioInfo.setPlayState(AudioInfo.PREPARE);
                            } else {
                                Toaster.toastShort(R.string.error_network_unkown);
                            }
                            break;
                    }
                } else {
                    // Non-stream audio must be downloaded first: a tap during loading cancels the
                    // fetch task and reports a stop, and any other state starts a download in
                    // PREPARE.
                    if (NetworkUtil.hasConnection()) {
                        if (audioInfo.getPlayState() == AudioInfo.PREPARE) {
                            AudioFetcher.cancelTask();
                            audioInfo.setPlayState(AudioInfo.STOPPED);
                            onStopPlay(audioInfo, false);
                        } else {
                            audioInfo.setPlayState(AudioInfo.PREPARE);
                            download(audioInfo);
                        }
                    } else {
                        Toaster.toastShort(R.string.error_network_unkown);
                    }
                }
            } else {
                // With a local file, PLAYING pauses, while PAUSED and STOPPED play; PREPARE
                // matches no case, so a tap while loading changes nothing.
                audioInfo.setFilePath(path);
                switch (audioInfo.getPlayState()) {
                    case AudioInfo.PLAYING:
                        pause(audioInfo);
                        audioInfo.setPlayState(AudioInfo.PAUSED);
                        break;
                    case AudioInfo.PAUSED:
                        play(audioInfo);
                        break;
                    case AudioInfo.STOPPED:
                        play(audioInfo);
                        break;
                }
            }
        }
    }

    /**
     * Returns false only when no binder is set. whereStart of -1 means no start offset; a positive
     * value is also kept as pausePostProgress.
     */
    private boolean playAudio(AudioInfo audioInfo, long whereStart, long length) {
        if (getMusicBinder() == null) {
            return false;
        }
        if (!isSameAsCurrentPostAudio(audioInfo)) {
            // 点击了新的topic，清空之前的循环播放状态
            resetPlayMode();
        }
        // The analytics event names the previously active audio's id, not the argument's, since
        // activeAudioInfo is read here.
        if (activeAudioInfo != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", activeAudioInfo.getId());
            AnalyticsManager.getAnalyticsLogger().logEvent(getCurrentPid() + "_c_play", params);
        }

        MySqlLiteDataBase.getInstance().updateToReadedByAudioId(audioInfo.getId());
        if (whereStart > 0) {
            setPausePostProgress((int) whereStart);
        }
        // Stopped or loading audio is initialised first: the state becomes PREPARE and the process
        // listener receives onInit.
        if (audioInfo.getPlayState() == AudioInfo.STOPPED || audioInfo.getPlayState() == AudioInfo.PREPARE) {
            doInit(audioInfo);
            onInit(audioInfo);
        }
        // The length is scaled by 1000 and cut to int: a length of 30 gives 30000, which both the
        // controller and the process listener receive.
        int maxlength = (int) (audioInfo.getLength() * 1000);
        doGetMaxlength(maxlength);
        onGetMaxlength(maxlength);
        Parcel parcel = Parcel.obtain();
        int audioType = 0;
        boolean loaclAudio = false;
        // A file path that is already set counts as local without checking the file; otherwise an
        // existing offline download fills the path.
        if (TextUtils.isEmpty(audioInfo.getFilePath())) {
            File localAudioFile = AudioUtil.getOfflineDownLoadedFilePath(audioInfo.getUrl());
            if (localAudioFile.exists()) {
                audioInfo.setFilePath(localAudioFile.getPath());
                loaclAudio = true;
            }
        } else
            loaclAudio = true;
        // 1: 流式播放网络地址, 0: 播放本地文件
        audioType = audioInfo.isStreamAudio() && !loaclAudio ? 1 : 0;
        // The parcel holds, in this order, the type, the path or URL, whereStart and length; the
        // service has to read them in the same order.
        parcel.writeInt(audioType);
        if (audioType == 0) {
            parcel.writeString(audioInfo.getFilePath());
        } else {
            parcel.writeString(audioInfo.getUrl());
        }
        parcel.writeLong(whereStart);
        parcel.writeLong(length);
        try {
            musicBinder.transact(1, parcel, null, Binder
                    .FLAG_ONEWAY);
            getAudioPlayService().registerMediaButton();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        parcel.recycle();
        setPlaying(true);
        // Post audio needs currentPlayPost set, since its title or author name becomes the top
        // text. The bottom text repeats it when no audio was active before or the audio is
        // loading, and the notification starts the service in the foreground under id 728.
        if (audioInfo.isPostAudio()) {
            String topTextToshow = TextUtils.isEmpty(currentPlayPost.getTitle()) ?
                    currentPlayPost.getAuthor().getName() : currentPlayPost.getTitle();
            String bottomTextToshow = null;

            //判断之前是否存在播放过的语音
            if (lastActiveAudioInfo == null || audioInfo.getPlayState() == AudioInfo.PREPARE) {
                bottomTextToshow = topTextToshow;
            }
            //startForeground
            if (getAudioPlayService() != null) {
                getAudioPlayService().startForeground(728,
                        updateNotification(topTextToshow, bottomTextToshow, null, true, false));
            }
        } else if (Utils.hasJellyBean() && getNotificationHelper().isPlayNotificationShown()) {
            String oldTopTextToShow = null;
            if (lastPost != null) {
                oldTopTextToShow = TextUtils.isEmpty(lastPost.getTitle()) ? lastPost.getAuthor()
                        .getName() : lastPost.getTitle();
            }
            updateNotification(oldTopTextToShow, null, null, false, false);
        }
        if (audioInfo.isPostAudio()) {
            disturbed = false;
        }
        return true;
    }

    /**
     * Saves the post audio position to AudioProgressStore and the author's database row without
     * comparing audio ids, then sends the same code as pause(); stopForeground true also dismisses
     * the notification.
     */
    private void pauseAndSaveProgress(boolean stopForeground) {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            if (activeAudioInfo != null && activeAudioInfo.isPostAudio()) {
                activeAudioInfo.setPositon(getPlayingProgress());
                AudioProgressStore.getInstance().add(activeAudioInfo);
                //匹配保存
                if (currentPlayPost != null && currentPlayPost.getAuthor() != null) {
                    MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), getPlayingProgress());
                }
            }
            musicBinder.transact(2, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlaying(false);
        if (stopForeground) {
            getNotificationHelper().dismissPlayNotification();
        }
    }

    /**
     * 中断音频播放并保存进度
     */
    private void interruptPlayback(boolean stopForeground) {
        if (getMusicBinder() == null) {
            return;
        }
        try {
            if (activeAudioInfo != null && activeAudioInfo.isPostAudio()) {
                activeAudioInfo.setPositon(getPlayingProgress());
                AudioProgressStore.getInstance().add(activeAudioInfo);
                //匹配保存
                if (currentPlayPost != null && currentPlayPost.getAuthor() != null) {
                    MySqlLiteDataBase.getInstance().interruptStanyTuned(currentPlayPost.getAuthor().getId(), getPlayingProgress());
                }
            }
            musicBinder.transact(10, null, null, Binder
                    .FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlaying(false);
        if (stopForeground) {
            getNotificationHelper().dismissPlayNotification();
        }
    }

    /**
     * True only when the current post has audio whose available() reports true.
     */
    public boolean hasPlayedPost() {
        return currentPlayPost != null && currentPlayPost.getAudio() != null && currentPlayPost
                .getAudio().available();
    }

    /**
     * True when post audio is active, the previous and current post share an id, a pause point
     * above 0 is remembered and the previously active audio was not post audio. This fits
     * returning to a paused post after other audio was played.
     */
    public boolean isLastAudioComment() {
        if (getActiveAudioInfo() != null && getActiveAudioInfo().isPostAudio()) {
            PostInfo lastPost = getLastPost();
            PostInfo currentPost = getCurrentPlayPost();
            if (lastPost != null && currentPost != null && StringUtils.equals(lastPost.getId(),
                    currentPost.getId())) {
                int pausePostProgress = getPausePostProgress();
                if (pausePostProgress > 0) {
                    if (getLastActiveAudioInfo() != null && !getLastActiveAudioInfo()
                            .isPostAudio()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是否与上一次激活的语音相同
     */
    public boolean isLastPlayedAudioAsPost(AudioInfo audioInfo) {
        return audioInfo != null && lastActiveAudioInfo != null && !TextUtils
                .isEmpty(lastActiveAudioInfo.getId()) && StringUtils.equals(lastActiveAudioInfo
                .getId(), audioInfo.getId());
    }

}
