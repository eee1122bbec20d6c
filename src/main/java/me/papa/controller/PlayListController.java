/*
 * Holds the one shared play queue of posts and decides which post plays next. Callers fill the
 * queue (add, addList, offline rows or the preview list), pick a start position, then call play,
 * playNext or playPrevious. These find the current post, skip entries without playable audio and
 * hand the post to MediaController. Flags for pause, timer stop, a pending step and disturbance
 * decide whether a step plays the post at once, plays a beep first, pauses or does nothing.
 * Starting a stopped or paused post also records it in the database and asks the server for its
 * play count in the background, passing a positive count to the listener and the cached feed. A
 * separate map keeps reference counts for preview callbacks keyed by id.
 */
package me.papa.controller;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.audio.player.BeepPlayer;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.listener.PreviewPlayCallBacks;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PlayListMode;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.service.CustomObjectMapper;
import me.papa.service.PreloadService;
import me.papa.store.FeedStore;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

public class PlayListController {

    /**
     * Single listener, held in callBack, told when a post starts, when a fetched play count
     * arrives and when reset empties the queue.
     */
    public interface PlayListCallBack {
        void onStartPlayList(int pos, PostInfo current);

        void updatePlayCount(int count, PostInfo postInfo);

        void onResetPlayList();
    }

    /**
     * Reference-counted holder for one PreviewPlayCallBacks stored in callbackInstances. Each new
     * registration for the same id raises the count and replaces the callbacks, each removal
     * lowers it, and the map entry is dropped when the count reaches zero.
     */
    public class PlayListCallbackInstance{
        PlayListCallbackInstance(int referenceCount,PreviewPlayCallBacks callBacks){
            this.referenceCount = referenceCount;
            this.callBacks = callBacks;
        }
        private int referenceCount;
        private PreviewPlayCallBacks callBacks;
        public void increase(){
            this.referenceCount++;
        }
        /**
         * The count never goes below zero, and the result is true whenever the count is zero after
         * this call, so a holder already at 0 also reports true.
         */
        public boolean decrease(){
            if (referenceCount > 0){
                this.referenceCount--;
            }
            return this.referenceCount == 0;
        }

        public PreviewPlayCallBacks getCallBacks() {
            return callBacks;
        }

        public void setCallBacks(PreviewPlayCallBacks callBacks) {
            this.callBacks = callBacks;
        }
    }

    public static final String ARGUMENTS_KEY_EXTRA_IS_PREVIEW = "me.papa.PlayListController.ARGUMENTS_KEY_EXTRA_IS_PREVIEW" ;
    /**
     * Created lazily by getInstance, which is the only way to get the controller because the
     * constructor is private.
     */
    private static PlayListController currentPlayListController;
    private MediaController mediaController;
    /**
     * Position of the current post in playList. It is not kept in range: removePost with force can
     * take it to -1 and setIndex accepts anything. Readers such as getCurrentPost, remotePlay and
     * getPlayPost clamp it or bounds-check it.
     */
    private static int currentIndex = 0;
    private PlayListMode playListMode;
    /**
     * After fillWithPreviewList this may be the very object PreviewController holds, so changes
     * made through either controller show up in both.
     */
    private PostList playList;
    /**
     * Filled by createRandomIndices and read only through getRandomIndex; the stepping methods
     * here never consult it.
     */
    private LinkedList<Integer> randomIndices;
    private PlayListCallBack callBack;
    /**
     * While set, playNext returns at once, and resumePlayback and playCurrent pause the media
     * controller instead of starting a post.
     */
    private boolean paused;
    /**
     * Set by playNext and playPrevious just before they call play. When it is set and the index is
     * in 1..size-1, play plays a beep and starts the post from the beep's completion listener
     * instead of starting it directly. Cleared by play, reset, offline loading,
     * setStartPlayPosition and a disturbed getCurrentPost.
     */
    private boolean playNextPending;
    private String tag;
    /**
     * Written by setPlaying and setPlayingTag; isPlayingTag needs it set before any tag matches.
     */
    private boolean playing;
    /**
     * 是否设置了定时停止
     */
    private boolean timerStop;
    /**
     * While set, playPost does not tell the listener about the start. The next getCurrentPost
     * clears this flag and playNextPending, so that step starts the post without the beep.
     */
    private boolean disturbed = false;
    /**
     * 是否是赞过的播放列表
     */
    private boolean likePlayList;
    /**
     * 是否播放完成
     */
    private boolean playComplete;
    /**
     * Preview callback holders keyed by the id passed to addPlayListCallBack; addPlayList and
     * addPreviewList look them up here.
     */
    private ConcurrentHashMap<String, PlayListCallbackInstance> callbackInstances;
    /**
     * Stays -1 until set. gotoCurrentPlayListPage writes the clamped index it opens, so reads
     * afterwards return that position.
     */
    private int storedPosition = -1;
    /**
     * One-shot veto read by isCanContinuePlayNext: once set false, the next query returns false
     * and sets it back to true.
     */
    private boolean canContinuePlayNext = true;

    public static final String TYPE_TAG = "tag";
    public static final String TYPE_ALBUM = "album";
    /**
     * Source tags written with PostInfo.setFrom. The post's from value is sent as the "from"
     * parameter of the play-count request, so these strings reach the server as they are.
     */
    public static final String FROM_CHANNEL_DETAIL = "channl_post";
    public static final String FROM_CHANNEL_RANDOM = "channl_rnd";
    public static final String FROM_PLAYER = "player";
    public static final String FROM_PROFILE = "profile";
    public static final String FROM_TIMELINE_DICT = "channl_dict";
    public static final String FROM_ALBUM = "album";
    public static final String FROM_HOME_DISCOVERY = "V2";
    public static final String FROM_FEED_DETAIL = "post";
    public static final String FROM_HOME_MUSIC = "channl_home_rnd";

    /**
     * The first call builds the controller, which also touches the play-list service and loads the
     * stored play mode.
     */
    public static PlayListController getInstance() {
        if (null == currentPlayListController) {
            currentPlayListController = new PlayListController();
        }
        return currentPlayListController;
    }

    private PlayListController() {
        playList = new PostList();
        randomIndices = new LinkedList<Integer>();
        callbackInstances = new ConcurrentHashMap<String, PlayListCallbackInstance>();
        mediaController = MediaController.getInstance();
        // Initialize the play list service.
        PreloadService.getPlayListService();
        // The mode starts from the value stored in Preferences instead of a fixed default.
        setPlayListMode(Preferences.getInstance().getPlayMode());
    }

    public PlayListMode getPlayListMode() {
        return playListMode;
    }

    public void setPlayListMode(PlayListMode playMode) {
        this.playListMode = playMode;
    }

    public PostList getPlayList() {
        return playList;
    }

    public void setPlayList(PostList playlist) {
        // A null list, or the list already held, is ignored, so the queue is never set to null.
        // The given object is stored itself, not a copy, so later changes by its other holder show
        // up here.
        if (playList != playlist && playlist != null) {
            playList = playlist;
        }
    }

    /**
     * Posts without audio are rejected by filter and give false. Accepted posts are also put into
     * FeedStore before being appended.
     */
    public boolean add(PostInfo post) {
        post = filter(post);
        synchronized (playList) {
            return post != null && playList.add(post);
        }
    }

    /**
     * Unlike add, entries are appended without filter, so posts lacking audio can enter the queue;
     * play later steps past them.
     */
    public void addList(List<PostInfo> posts) {
        synchronized (playList) {
            if (!CollectionUtils.isEmpty(posts)) {
                playList.addAll(posts);
            }
        }
    }

    /**
     * Returns the feed's post only when it carries audio, caching the whole feed in FeedStore;
     * otherwise it returns null and caches nothing.
     */
    public PostInfo filter(FeedInfo feed) {
        PostInfo post = null;
        if (feed != null && feed.getPost() != null
                && feed.getPost().getAudio() != null) {
            FeedStore.getInstance().put(feed);
            post = feed.getPost();
        }
        return post;
    }

    /**
     * Same rule for a bare post: it is cached and returned when it has audio, otherwise null is
     * returned.
     */
    public PostInfo filter(PostInfo post) {
        if (post != null && post.getAudio() != null) {
            FeedStore.getInstance().put(post);
        } else {
            post = null;
        }
        return post;
    }

    public void clearRandomIndices() {
        if (hasRandomIndices()) {
            randomIndices.clear();
        }
    }

    /**
     * currentIndex is left as it is, so removing an entry before the current one shifts which post
     * the index points at.
     */
    public boolean removePost(PostInfo post) {
        return isEmpty() ? false : playList.remove(post);
    }

    /**
     * Removes the first post with the id and returns at once, so the loop never continues over the
     * changed list. With isForce the index steps back one, e.g. from 3 to 2, so a following
     * order-mode playNext lands on the post that followed the removed one. If the removed post was
     * at 0, the index becomes -1.
     */
    public boolean removePost(String postId, boolean isForce) {
        if (!isEmpty()) {
            for (PostInfo post : playList) {
                if (StringUtils.equals(postId, post.getId())) {
                    playList.remove(post);
                    if (isForce) {
                        --currentIndex;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty queues and out-of-range indexes give null instead of an exception.
     */
    public PostInfo removePost(int index) {
        return isEmpty() || index < 0 || index >= playList.size() ? null
                : playList.remove(index);
    }

    /**
     * If the deleted post is the one playing, the index steps back. isLast is checked after the
     * removal: with 5 posts playing at 4, the queue shrinks to 4 and the index to 3, so playback
     * stops; otherwise playNext moves on. A post that is not playing is only dropped from the
     * queue.
     */
    public void removeDeletedPost(String postId) {
        PlayListController controller = getInstance();
        if (mediaController.isPlayingPost(postId)) {
            controller.removePost(postId, true);
            if (controller.isLast()) {
                mediaController.forceStopAudio(false);
                mediaController.reset();
            } else {
                controller.playNext();
            }
        } else {
            controller.removePost(postId, false);
        }
    }

    /**
     * Writes the queue to the database in order and stops at the first failed insert, so the posts
     * after it are not saved.
     */
    public void savePlayList() {
        if (hasPlayList()) {
            synchronized (playList) {
                for (PostInfo post : playList) {
                    if (!MySqlLiteDataBase.getInstance().insertPlayList(post)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the queue with the offline rows of the given type; a null query result leaves
     * everything unchanged. A new PostList is made only when the old one has content, so an empty
     * old list is filled in place. currentIndex is not reset here.
     */
    public void addOfflineToPlayList(int offlineType) {
        ArrayList<PostInfo> posts = MySqlLiteDataBase.getInstance().queryAllOfflineList(offlineType);
        if (posts != null)
            synchronized (playList) {
                if (hasPlayList()) {
                    playList = new PostList();
                }
                playList.addAll(posts);
                playNextPending = false;
            }
    }

    /**
     * Searches only from currentIndex onward for the audio id, so earlier positions never match.
     * If the id is not found or the queue is empty, it returns currentIndex.
     */
    public int getCurrentNextPostIndex(String audioId) {
        synchronized (playList) {
            // Check playList is empty or not
            if (!playList.isEmpty()) {
                // Loop and find the current next audio Id
                for (int i = currentIndex; i < getSize(); i++) {
                    if (playList.get(i).getAudio().getId().equals(audioId)) {
                        return i;
                    }
                }
            }
            return currentIndex;
        }
    }

    /**
     * Appends 0..sz-1 to whatever randomIndices already holds, then sz times moves the entry at a
     * random position below sz to the front. Starting empty with sz 3: [0,1,2]; picking 2 gives
     * [2,0,1]; picking 1 gives [0,2,1]. The list is not cleared here, so leftover entries stay and
     * the picks reach only the first sz positions.
     */
    public void createRandomIndices(int sz) {
        for (int i = 0; i < sz; i++) {
            randomIndices.add(i);
        }
        for (int i = 0; i < sz; i++) {
            // Get a random index
            int index = new Random().nextInt(sz);
            // Get the random value from linked list according to the index
            int randomValue = randomIndices.remove(index);
            // Push the random value into the first from the link list
            randomIndices.addFirst(randomValue);
        }
    }

    /**
     * Stored without a bounds check; the later readers clamp it or return null.
     */
    public void setIndex(int i) {
        currentIndex = i;
    }

    public int getIndex() {
        return currentIndex;
    }

    public int getCurrentIndex() {
        return getIndex();
    }

    /**
     * Throws for a position outside randomIndices; use getRandomIndicesCount to bound it.
     */
    public int getRandomIndex(int index) {
        return randomIndices.get(index);
    }

    public int getRandomIndicesCount() {
        return randomIndices == null ? 0 : randomIndices.size();
    }

    public boolean hasRandomIndices() {
        return getRandomIndicesCount() > 0;
    }

    public PostInfo getCurrentPlayInfo() {
        return getPlayPost(currentIndex);
    }

    public void setCurrentFromDetail() {
        PostInfo currentPlayInfo = getCurrentPlayInfo();
        if (currentPlayInfo != null) {
            currentPlayInfo.setFrom(FROM_FEED_DETAIL);
        }
    }

    public void setCurrentFromPlayer() {
        PostInfo currentPlayInfo = getCurrentPlayInfo();
        if (currentPlayInfo != null) {
            currentPlayInfo.setFrom(FROM_PLAYER);
        }
    }

    public PostInfo getLastPlayInfo() {
        // Needs at least two posts and an index from 1 up to the last position, and then returns
        // the post just before currentIndex.
        if (currentIndex <= 0 || playList.size() <= 1
                || currentIndex >= playList.size()) {
            return null;
        }
        return playList.get(currentIndex - 1);
    }

    /**
     * Gives null for an empty queue or any position outside 0..size-1.
     */
    public PostInfo getPlayPost(int pos) {
        if (playList.isEmpty() || playList.size() <= pos || pos < 0) {
            return null;
        }
        return playList.get(pos);
    }

    /**
     * Same bounds as the single-argument form, and also null when the post at pos carries a
     * different audio id.
     */
    public PostInfo getPlayPost(int pos, String audioId) {
        if (playList.isEmpty() || playList.size() <= pos || pos < 0) {
            return null;
        }
        PostInfo postInfo = playList.get(pos);
        if (postInfo.getAudio().getId().equals(audioId)) {
            return postInfo;
        }
        return null;
    }

    public int getSize() {
        return CollectionUtils.isEmpty(playList) ? 0 : playList.size();
    }

    public boolean hasPlayList() {
        return !CollectionUtils.isEmpty(playList);
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(playList);
    }

    public boolean isPause() {
        return paused;
    }

    /**
     * The flag is only stored here; nothing is paused until the next playNext, resumePlayback or
     * playCurrent reads it.
     */
    public void pausePlayList(boolean b) {
        paused = b;
    }

    /**
     * Resets the position and flags and notifies the listener. The old list is swapped for a new
     * empty one instead of being cleared, so any other holder of the old PostList keeps its
     * contents. timerStop, playing, disturbed, storedPosition and the random indices are left as
     * they are.
     */
    public void reset() {
        currentIndex = 0;
        synchronized (playList) {
            if (hasPlayList()) {
                playList = new PostList();
            }
        }
        tag = null;
        paused = false;
        playNextPending = false;
        hasMorePost = false;
        likePlayList = false;
        playComplete = false;
        if (callBack != null) {
            callBack.onResetPlayList();
        }
    }

    public void setPlayCompletion(boolean b) {
        playComplete = b;
    }

    public boolean isPlayComplete() {
        return playComplete;
    }

    /**
     * Besides reset, this marks playback as complete and deletes the saved queue from the
     * database.
     */
    public void clear() {
        reset();
        if (hasPlayList()) {
            playList.clear();
        }
        playComplete = true;
        MySqlLiteDataBase.getInstance().deletePlayList();
    }

    /**
     * When the current post has no playable audio (null, empty URL or not available), control
     * passes to playNext. The index is advanced here only outside order mode, because in order
     * mode playNext advances it itself. On the last post nothing advances and playNext returns
     * without playing.
     */
    public void play() {
        PostInfo post = getCurrentPost();
        if (post == null || post.getAudio() == null
                || TextUtils.isEmpty(post.getAudio().getUrl())
                || !post.getAudio().available()) {
            if (!isLast() && !mediaController.isOrderPlay()) {
                ++currentIndex;
            }
            playNext();
            return;
        }
        // Index 0, an out-of-range index, or no pending step starts the post directly. Only a
        // pending step to an inner position goes through the beep: playNext from 0 to 1 with the
        // flag set beeps, then playCurrent plays position 1.
        if ((currentIndex <= 0 || currentIndex > playList.size() - 1
                || !playNextPending)) {
            playIfNotTimerStopped(post);
            playNextPending = false;
        } else {
            resumePlayback();
        }
    }

    /**
     * Clamps a negative index to 0 and returns null when the index is past the end. A pending
     * disturbed state is consumed here, which sends the branch in play to the direct start.
     */
    private PostInfo getCurrentPost() {
        if(disturbed){
            playNextPending = false;
            disturbed = false;
        }
        synchronized (playList) {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            return (!playList.isEmpty() && playList.size() > currentIndex) ? playList.get(currentIndex)
                    : null;
        }
    }

    /**
     * The beep's completion listener calls playCurrent, so the post starts only after the effect
     * ends. While paused, the media controller is paused instead and no beep plays.
     */
    private void resumePlayback() {
        playNextPending = false;
        // Prevent audio from playing after timer stop
        if (!isTimerStop()) {
            if (isPause()) {
                mediaController.pause();
            } else {
                BeepPlayer.getInstance().setOnCompletionListener(
                        completionListener);
                BeepPlayer.getInstance().playEffect();
            }
        }
    }

    private void playIfNotTimerStopped(PostInfo post) {
        if (!isTimerStop()) {
            playPost(post);
        }
    }

    /**
     * Installed on BeepPlayer before each effect, so finishing the beep is what starts the queued
     * post.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playCurrent();
        }

    };

    /**
     * Plays whatever the index points at when it runs, so an index changed during the beep is
     * followed. An out-of-range index does nothing, and pause or timer stop is checked again here.
     */
    public void playCurrent() {
        if (!isTimerStop()) {
            if (isPause()) {
                mediaController.pause();
            } else {
                if (currentIndex >= playList.size() || currentIndex < 0) {
                    return;
                }
                PostInfo post = playList.get(currentIndex);
                post.getAudio().setState(4);
                playIfNotTimerStopped(post);
            }
        }
    }

    /**
     * In order mode the index moves forward one; otherwise it stays, and play advances it only
     * past an unplayable post. With a timer stop active, the index goes back to its old value and
     * nothing plays.
     */
    public void playNext() {
        if (isPause() || isLast()) {
            return;
        }
        int lastPlayIndex = currentIndex;
        if (mediaController.isOrderPlay()) {
            ++currentIndex; // next tune
        }
        playNextPending = true;
        if (isTimerStop()) {
            currentIndex = lastPlayIndex;
            return;
        } else {
            play();
        }
    }

    /**
     * Does nothing at index 0; otherwise it marks a pending step, so play may beep before
     * starting.
     */
    public void playPrevious() {
        if (currentIndex > 0) {
            // Steps back one: from index 3 it becomes 2, and from 1 it becomes 0.
            currentIndex -= 1;
            if (currentIndex < -1) {
                Toaster.toastLong(R.string.no_papa_above);
            } else {
                playNextPending = true;
                play();
            }
        }
    }

    /**
     * Clamps the index into 0..size-1 and plays that post directly, without the pending-step or
     * beep logic. With an empty queue the index ends at -1 and nothing plays.
     */
    public void remotePlay() {
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= playList.size()) {
            currentIndex = playList.size() - 1;
        }
        if (currentIndex < playList.size() && currentIndex >= 0) {
            playIfNotTimerStopped(playList.get(currentIndex));
        }
    }

    /**
     * Only stored for callers; reset clears it.
     */
    private boolean hasMorePost;

    public boolean isHasMorePost() {
        return hasMorePost;
    }

    public void setHasMore(boolean hasMore) {
        hasMorePost = hasMore;
    }

    /**
     * Compares only the size and the first post's id, so two 10-post lists starting with the same
     * post count as the same even if later posts differ.
     */
    public boolean isSamePlayList(ArrayList<PostInfo> posts) {
        return !CollectionUtils.isEmpty(posts)
                && playList.size() == posts.size()
                && StringUtils.equals(playList.get(0).getId(), posts.get(0).getId());
    }

    /**
     * Starts playing the given post and, for states 4 and 3, reports the play in the background.
     *
     * @param postInfo the post to play
     */
    private void playPost(final PostInfo postInfo) {
        if (isTimerStop() || postInfo == null) {
            return;
        }
        // Without a listener, a global flag records that the detail playback changed; with one,
        // the listener hears of the start unless disturbed is set.
        if (callBack == null) {
            Variables.setDetailPlayChanged(true);
        } else if (!isDisturbed()) {
            callBack.onStartPlayList(currentIndex, postInfo);
        }
        AudioInfo audio = postInfo.getAudio();
        if (audio != null && !TextUtils.isEmpty(audio.getUrl())) {
            // Only a stopped or paused audio causes the history insert and the play-count request;
            // an audio in any other state skips both.
            if (audio.getState() == AudioInfo.STOPPED || audio.getState() == AudioInfo.PAUSED) {
                new BaseAsyncTask<PostInfo, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(
                            PostInfo... params) {
                        MySqlLiteDataBase.getInstance().insertStanyTuned(postInfo);
                        return fetchPlayCount(postInfo.getId(), postInfo.getRefer(), postInfo.getFrom(), postInfo.getType());
                    }

                    @Override
                    protected void onPostExecute(Integer cnt) {
                        // A count of 0 (no response or a server error) or -1 (a parse failure) is
                        // ignored. A positive count goes to the listener and to the post of the
                        // feed cached in FeedStore.
                        if (cnt != null && cnt > 0) {
                            if (callBack != null) {
                                callBack.updatePlayCount(cnt, postInfo);
                            }
                            FeedInfo feed = FeedStore.getInstance().get(postInfo.getId());
                            if (feed != null && feed.getPost() != null) {
                                feed.getPost().setPlayedCount(cnt);
                            }
                        }
                    }
                }.originalExecute();
            }
            // The media controller is updated whether or not a count request was sent, but only
            // for audio with a URL.
            mediaController.updatePlayInfo(postInfo);
            mediaController.updatePlayState(audio);
        }
    }

    private static RequestParams createRequestParams(String id, String refer, String from, String type) {
        RequestParams params = new RequestParams();
        params.put("post", id);
        params.put("refer", refer);
        params.put("from", from);
        params.put("type", type);
        return params;
    }

    /**
     * Blocking network call, used here only from background tasks. It posts the four values to the
     * post/count API and reads the integer under "response". It returns 0 when there is no
     * response or the server reports an error, and -1 when reading or parsing throws.
     */
    private int fetchPlayCount(String id, String refer, String from, String type) {
        int cnt = 0;
        String path = ApiUrlHelper.expandPath("post/count", false, true, "/api/v1/");
        RequestParams params = createRequestParams(id, refer, from, type);
        HttpResponse res = ApiHttpClient.getInstance().post(path, params);
        if (res != null) {
            InputStream in = null;
            try {
                if (NetworkUtil.isResponseError(res)) {
                    // Consuming the entity releases the connection before the early return.
                    EntityUtils.consume(res.getEntity());
                    return cnt;
                }
                in = res.getEntity().getContent();
                JsonParser jp = new JsonFactory().createJsonParser(in);
                final CustomObjectMapper objectMapper = CustomObjectMapper
                        .getInstance();
                JsonNode js = objectMapper.readValue(jp, JsonNode.class);
                cnt = objectMapper.treeToValue(js.get("response"),
                        Integer.class);
            } catch (Exception e) {
                e.printStackTrace();
                cnt = -1;
            } finally {
                // The stream is closed on every path, including parse failures.
                FileUtils.closeSilently(in);
            }
        }
        return cnt;
    }

    public void removeListener() {
        callBack = null;
    }

    public void registerPlaylistCallback(PlayListCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Clears the listener only if it is the one passed in, so an older caller cannot drop a newer
     * listener; removeListener clears it whatever it is.
     */
    public void unregisterPlaylistCallback(PlayListCallBack callBack) {
        if (this.callBack == callBack) {
            this.callBack = null;
        }
    }

    /**
     * After setCanContinuePlayNext(false), the next call returns false and re-arms the flag;
     * otherwise the result is true exactly when playback is not paused.
     */
    public boolean isCanContinuePlayNext(){
        boolean back = false;
        if(!canContinuePlayNext){
            canContinuePlayNext = true;
        }else{
            back = !paused;
        }
        return back;
    }
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean play) {
        playing = play;
    }

    /**
     * Stopping drops the tag and clears the list in place, unlike reset, which swaps in a new
     * list; starting stores the new tag.
     */
    public void setPlayingTag(boolean isPlaying, String newTag) {
        playing = isPlaying;
        tag = !isPlaying ? null : newTag;
        if (!isPlaying && !isEmpty()) {
            playList.clear();
        }
    }

    /**
     * True only while playing and when the given tag is non-empty and equal to the stored one.
     */
    public boolean isPlayingTag(String tag) {
        return playing && !TextUtils.isEmpty(tag) && StringUtils.equals(tag, this.tag);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isTimerStop() {
        return timerStop;
    }

    public void setTimerStop(boolean timerStop) {
        this.timerStop = timerStop;
    }

    /**
     * True for an empty queue or an index at or past the last position, e.g. index 4 or 7 with 5
     * posts; a negative index does not count as last.
     */
    public boolean isLast() {
        return playList.size() == 0 || (playList.size() > 0 && currentIndex >= (playList.size() - 1));
    }

    public void setStoredPosition(int position) {
        storedPosition = position;
    }

    public int getStoredPosition() {
        return storedPosition;
    }

    public void gotoCurrentPlayListPage(FragmentActivity activity) {
        // An index past the end opens the last post, a negative one the first, anything else the
        // current one: with 5 posts, index 7 gives 4 and index 2 gives 2.
        if (currentIndex >= 0 && currentIndex >= playList.size()) {
            storedPosition = getSize() - 1;
        } else {
            storedPosition = Math.max(0, currentIndex);
        }
        PostInfo post = getPlayPost(storedPosition);
        // Nothing is opened for an empty queue or a null activity, but storedPosition has already
        // been updated.
        if (post != null && activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", post.getId());
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
                    FeedType.Post.getValue());
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM",
                    FromType.FROM_PLAYLIST.getValue());
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", storedPosition);
            FeedDetailFragment fragment = new FeedDetailFragment();
            FragmentUtils.navigateToPostActivityClearTop(activity, fragment, bundle);
        }
    }

    public void setLikePlayList(boolean like) {
        likePlayList = like;
    }

    public boolean isLikePlayList() {
        return likePlayList;
    }

    /**
     * Linear scan by post id; an empty queue gives false.
     */
    public boolean contain(String pid) {
        if (CollectionUtils.isEmpty(playList)) {
            return false;
        }
        for (PostInfo postInfo : playList) {
            if (StringUtils.equals(postInfo.getId(), pid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the current index from the current play list
     *
     * @param postInfo {@link me.papa.model.PostInfo} current index of PostInfo
     * @return the index of current PostInfo
     */
    public int getIndex(PostInfo postInfo) {
        // Besides returning it, this moves currentIndex to the first post with a matching id. With
        // no match the index stays as it was, and an empty queue or null post sets it to 0.
        if (!CollectionUtils.isEmpty(playList) && postInfo != null) {
            for (int i = 0; i < playList.size(); i++) {
                if (StringUtils.equals(playList.get(i).getId(), postInfo.getId())) {
                    currentIndex = i;
                    break;
                }
            }
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Check is the post id is next post of current post id.
     * @param newPostId
     *              {
     *                   The id of next post.
     *              }
     * @return true if id of {@link me.papa.model.PostInfo} is next post of current playing audio
     *          , otherwise false
     */
    public boolean isNextAvailable(PostInfo newPostId) {
        // Needs a valid current post, the given post somewhere in the queue (at any position) and
        // a current index below the last. With 5 posts, index 3 gives true and index 4 gives
        // false.
        boolean isNextAvailable = false;
        if (getPlayPost(getIndex()) != null) {
            if (newPostId != null && contain(newPostId.getId()) &&
                    (currentIndex + 1) <= (getSize() - 1) && getSize() > 0) {
                isNextAvailable = true;
            }
        }
        return isNextAvailable;
    }

    /**
     * Check is the post id is previous post of current post id.
     *
     * @param newPostId
     *              {
     *                   The id of new post.
     *              }
     * @return true if id of {@link me.papa.model.PostInfo} is previous post of current playing audio
     *          , otherwise false
     */
    public boolean isPreviousAvailable(PostInfo newPostId) {
        // Needs a valid current post, the given post anywhere in the queue and a current index of
        // at least 1.
        boolean isPreviousAvailable = false;
        if (getPlayPost(getIndex()) != null) {
            if (newPostId != null && contain(newPostId.getId()) && (currentIndex - 1 >= 0) && getSize() > 0) {
                isPreviousAvailable = true;
            }
        }
        return isPreviousAvailable;
    }

    public boolean isPreviousPost(PostInfo postInfo) {
        // Compares ids with the post just before the current index; index 0 or an empty queue
        // gives false.
        if (currentIndex >= 1 && !isEmpty()) {
            PostInfo previousPost = getPlayPost(currentIndex - 1);
            return StringUtils.equals(postInfo.getId(), previousPost.getId());
        }
        return false;
    }

    /**
     * Check current position and replace current position with the new position
     * @param audioInfo The audio info want to replace  in current play list
     * @return true if replace successful , otherwise false
     */
    public boolean checkCurrentPositionAndReplace(AudioInfo audioInfo) {
        // Searches the whole queue by audio id and makes the first match the start position,
        // clearing the pending step. With no match the index is left alone.
        synchronized (playList) {
            if (!playList.isEmpty()) {
                // Loop and find the position of the audio Id
                for (int i = 0; i < getSize(); i++) {
                    if (playList.get(i).getAudio().getId().equals(audioInfo.getId())) {
                        setStartPlayPosition(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Negative positions clamp to 0. Clearing playNextPending makes the next play start the post
     * without the beep.
     */
    public void setStartPlayPosition(int position) {
        currentIndex = Math.max(0, position);
        playNextPending = false;
    }

    /**
     * Acts only when the post at the current index has the given audio id. After removal the index
     * moves back one and is clamped at 0, so an order-mode playNext lands on the post that took
     * the freed slot. For example, removing position 2 sets the index to 1, and playNext then
     * plays the post that was at 3.
     */
    public void deleteCurrent(String deleteAudioId) {
        synchronized (playList) {
            // Check the index is in the boundary of play list
            if (currentIndex < playList.size() && currentIndex >= 0) {
                // Check is the audio in current position
                if (playList.get(currentIndex).getAudio().getId().equals(deleteAudioId)) {
                    // Delete the audio in current position
                    PostInfo postInfo = playList.remove(currentIndex);
                    if (postInfo != null) {
                        // Reset the audio state of the removed post
                        postInfo.getAudio().setState(4);
                        postInfo.getAudio().setFilePath(null);
                    }

                    // Decrease one position when the post is removed
                    --currentIndex;
                    setStartPlayPosition(currentIndex);
                }
            }
        }
    }

    /**
     * Removes only when the audio id at the position matches the given post's. Removing before the
     * current index shifts it down so it still points at the same post: current 4, delete 1,
     * current becomes 3. Removing the current position leaves the index, so it now points at the
     * following post.
     */
    public void delete(int position , PostInfo postInfo) {
        synchronized (playList) {
            // Check the index is in the boundary of play list
            if (position < playList.size() && position >= 0) {
                // Check is the current audio same as the delete audio
                if (playList.get(position).getAudio().getId().equals(postInfo.getAudio().getId())) {
                    playList.remove(position);
                    // Decrease if the deleted position is before the current play position
                    if (position < currentIndex){
                        --currentIndex;
                    }
                }
            }
        }
    }

    /**
     * Sends the same count request as playPost, but without the history insert or any change to
     * playback; the post is passed as the task parameter.
     */
    public void increasePlayCountOnly(final PostInfo post) {
        new BaseAsyncTask<PostInfo, Void, Integer>() {
            private PostInfo postInfo;

            @Override
            protected Integer doInBackground(
                    PostInfo... params) {
                postInfo = params[0];
                return fetchPlayCount(postInfo.getId(), postInfo.getRefer(), postInfo.getFrom(), postInfo.getType());
            }

            @Override
            protected void onPostExecute(Integer cnt) {
                if (cnt != null && cnt > 0) {
                    if (callBack != null) {
                        callBack.updatePlayCount(cnt, postInfo);
                    }
                    FeedInfo feed = FeedStore.getInstance().get(postInfo.getId());
                    if (feed != null && feed.getPost() != null) {
                        feed.getPost().setPlayedCount(cnt);
                    }
                }
            }
        }.originalExecute(post);
    }

    public boolean isDisturbed() {
        return disturbed;
    }

    public void setDisturbed(boolean disturbed) {
        this.disturbed = disturbed;
    }

    public void setCanContinuePlayNext(boolean canContinuePlayNext) {
        this.canContinuePlayNext = canContinuePlayNext;
    }

    /**
     * To re-synchronize Preview's PostList with PlayList
     */
    public void fillWithPreviewList () {
        // Takes the preview controller's list itself, so both controllers then share it. A null
        // preview list leaves the queue unchanged, because setPlayList ignores null.
        PostList previewList = PreviewController.getInstance().getCurrentPreviewList();
        setPlayList(previewList);
    }

    /**
     * Forwards to the preview callbacks registered under the id; gives false when none are
     * registered or their callbacks are null.
     */
    public boolean addPlayList(String controllAlbumId,int albumPostlistSize,int startIndex) {
        if (this.callbackInstances.get(controllAlbumId) == null){
            return false;
        }
        PreviewPlayCallBacks callBacks = this.callbackInstances.get(controllAlbumId).getCallBacks();
        return callBacks == null ? false : callBacks.addPlayList(albumPostlistSize, startIndex);
    }

    public boolean addPreviewList(String controllAlbumId,int newSize,int startIndex,PostInfo postInfo) {
        if (this.callbackInstances.get(controllAlbumId) == null){
            return false;
        }
        PreviewPlayCallBacks callBacks = this.callbackInstances.get(controllAlbumId).getCallBacks();
        return callBacks == null ? false : callBacks.addPreviewList(newSize, startIndex,postInfo);
    }

    /**
     * A repeat registration for the same id raises the count and replaces the callbacks, while a
     * new id starts at 1. The entry goes away only after as many removePlayListCallBack calls as
     * registrations.
     */
    public void addPlayListCallBack(String audioInfoId, PreviewPlayCallBacks callBacks) {
        PlayListCallbackInstance listCallbackInstance=  null;
        if (this.callbackInstances.containsKey(audioInfoId)){
            listCallbackInstance = this.callbackInstances.get(audioInfoId);
            listCallbackInstance.increase();
            listCallbackInstance.setCallBacks(callBacks);
        }
        if (listCallbackInstance == null){
            listCallbackInstance =  new PlayListCallbackInstance(1,callBacks);
        }
        this.callbackInstances.put(audioInfoId,listCallbackInstance);
    }

    /**
     * Unknown ids are ignored; the entry is removed once its count reaches zero.
     */
    public void removePlayListCallBack(String audioInfoId) {
        if (this.callbackInstances.containsKey(audioInfoId)){
            PlayListCallbackInstance callbackInstance = this.callbackInstances.get(audioInfoId);
            if (callbackInstance.decrease()){
                this.callbackInstances.remove(audioInfoId);
            }
        }
    }
}
