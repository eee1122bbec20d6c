/*
 * Keeps one shared, ordered queue of audio posts and a cursor into it, and decides which post
 * plays next. Callers fill the queue with add, addList, setPlayList or addOfflineToPlayList and
 * move the cursor with setStartPlayPosition or setIndex. They then call play, playNext,
 * playPrevious or playOrPause, which resolve the post at the cursor and hand it to MediaController
 * through startPlayback, after a beep clip when beepPending is set. Starting a stopped or paused
 * post also records it in the local database and requests its play count in the background.
 * AddPlayListCallBack entries are reference-counted per tag.
 */
package me.papa.audio.controller;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.audio.player.BeepPlayer;
import me.papa.audio.utils.AudioUtil;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.detail.fragment.PlayerFragment;
import me.papa.enumeration.FeedType;
import me.papa.model.AudioInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PlayListMode;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.service.CustomObjectMapper;
import me.papa.store.FeedStore;
import me.papa.service.PreloadService;
import me.papa.task.BaseAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;

public class PlayListController {
    
    /**
     * One listener at a time is told when a queue entry starts, when the queue is reset, and when
     * a play-count request returns a positive number.
     */
    public static interface PlayListCallBack {
        
        public void onStartPlayList(int currentIndex, PostInfo postInfo);
        
        public void onResetPlayList();
        
        public void updatePlayCount(int count, PostInfo post);
    }

    /**
     * Registered per tag through addPlayListCallBack and invoked by onClickBackground; its boolean
     * result is returned unchanged to that caller.
     */
    public static interface AddPlayListCallBack {
        boolean addPlayList(int startPos, int endPos);
    }

    /**
     * The FROM_ values are meant for a post's from field, which requestPlayCount sends as the
     * "from" parameter; setCurrentFromDetail and setCurrentFromPlayer write two of them.
     */
    public static final String FROM_FEED_DETAIL = "post";

    public static final String FROM_HOME_DISCOVERY = "V2";

    public static final String FROM_HOME_MUSIC = "channl_home_rnd";

    public static final String FROM_CHANNEL_RANDOM = "channl_rnd";

    public static final String FROM_CHANNEL_DETAIL = "channl_post";

    public static final String FROM_TIMELINE_DICT = "channl_dict";

    public static final String FROM_PROFILE = "profile";

    public static final String FROM_PLAYER = "player";

    public static final String ARGUMENTS_KEY_EXTRA_IS_PREVIEW = "me.papa.PlayListController.ARGUMENTS_KEY_EXTRA_IS_PREVIEW";

    private static PlayListController instance;

    /**
     * Static, so it is one cursor for the whole process. It can briefly fall out of range:
     * resumePlayByAfterPlayCommit and deleteCurrent step it back, and playOrPause leaves -1 on an
     * empty queue. Readers therefore clamp or bounds-check it before indexing.
     */
    private static int currentIndex = 0;

    private PlayListCallBack callBack;

    private PlayListMode playListMode;

    private PostList playList;

    private PostList previewList;

    /**
     * Holds a shuffled permutation built by createRandomIndices and read through getRandomIndex;
     * play and playNext do not consult it.
     */
    private LinkedList<Integer> randomIndices;

    private boolean playing;

    private boolean playComplete;

    private boolean paused;

    /**
     * Set by playNext and playPrevious so that play() first plays a beep clip; the real audio then
     * starts from completionListener.
     */
    private boolean beepPending;

    private boolean likePlayList;

    private boolean hasMorePost;

    /**
     * Stays -1 until gotoCurrentPlayListPage or setStorePost assigns it.
     */
    private int storePosition = -1;

    /**
     * A one-shot veto: when false, the next isCanContinuePlayNext call returns false and restores
     * it to true.
     */
    private boolean canContinuePlayNext = true;

    /**
     * When set, the next getCurrentPost call clears it together with beepPending, so that one
     * advance skips the beep.
     */
    private boolean disturbAudio = false;

    private String tag;

    /**
     * Attached to BeepPlayer by playBeepEffect, so the end of the beep starts the current post
     * through playCurrent.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            playCurrent();
        }
    };

    /**
     * Maps a tag to a holder that counts its registrations and keeps the most recent
     * AddPlayListCallBack.
     */
    private ConcurrentHashMap<String, PlayListCallbackInstance> callbackInstances;
    
    private MediaController mediaController;

    /**
     * Starts with an empty queue and restores the play mode saved in Preferences; the value
     * returned by PreloadService.getPlayListService() is not kept.
     */
    private PlayListController() {
        playList = new PostList();
        randomIndices = new LinkedList<Integer>();
        callbackInstances = new ConcurrentHashMap<String, PlayListCallbackInstance>();
        mediaController = MediaController.getInstance();
        PreloadService.getPlayListService();
        setPlayListMode(Preferences.getInstance().getPlayMode());
    }

    /**
     * Keeps only posts that carry audio, caching each accepted post in FeedStore; it returns null
     * otherwise, which is how add rejects a post.
     */
    public PostInfo filter(final PostInfo postInfo) {
        if (postInfo != null && postInfo.getAudio() != null) {
            FeedStore.getInstance().put(postInfo);
            return postInfo;
        }
        return null;
    }

    /**
     * Same rule for a feed: it needs a post with audio, caches the whole feed, and returns the
     * inner post or null.
     */
    public PostInfo filter(final FeedInfo feedInfo) {
        PostInfo postInfo = null;
        if (feedInfo != null && feedInfo.getPost() != null && feedInfo.getPost().getAudio() != null) {
            FeedStore.getInstance().put(feedInfo);
            postInfo = feedInfo.getPost();
        }
        return postInfo;
    }

    private static RequestParams buildPlayCountParams(String postId, String refer, String from) {
        RequestParams params = new RequestParams();
        params.put("post", postId);
        params.put("refer", refer);
        params.put("from", from);
        return params;
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static PlayListController getInstance() {
        if (instance == null) {
            instance = new PlayListController();
        }
        return instance;
    }

    /**
     * Writes a negative cursor back to 0 permanently, and returns null when the queue is empty or
     * the cursor is past its end. playNext sets beepPending before play() gets here, so clearing
     * it in the disturbAudio branch cancels the beep for that one advance.
     */
    private PostInfo getCurrentPost() {
        if (disturbAudio) {
            beepPending = false;
            disturbAudio = false;
        }
        synchronized (playList) {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (playList.isEmpty() || playList.size() <= currentIndex) {
                return null;
            }
            return playList.get(currentIndex);
        }
    }

    /**
     * When the database marks the audio as downloaded but no cache file is found for its URL,
     * nothing is played. Instead the audio is set STOPPED, its database row is updated, the cursor
     * moves to that audio, and the player is stopped if it is playing this audio. In every other
     * case playback starts.
     */
    private void playPostAudio(PostInfo postInfo) {
        AudioInfo audio = postInfo.getAudio();
        if (TextUtils.isEmpty(AudioUtil.getAllCaseAudioCacheFile(audio.getUrl()))
                && MySqlLiteDataBase.getInstance().isDownloaded(audio.getId())) {
            audio.setPlayState(AudioInfo.STOPPED);
            MySqlLiteDataBase.getInstance().updateDownloadedAudio(audio.getId());
            checkCurrentPositionAndReplace(audio);
            if (MediaController.getInstance().isSameAudioAsPlaying(postInfo.getAudio())) {
                MediaController.getInstance().clearPlayNotification();
                MediaController.getInstance().stop();
            }
        } else {
            startPlayback(postInfo);
        }
    }

    /**
     * Runs the network call on the calling thread, so it is only called from doInBackground. It
     * returns 0 when there is no response or the response is an error (its body is consumed), -1
     * on any parse or I/O exception, and otherwise the integer in the "response" field. Callers
     * act only on values above 0.
     */
    private int requestPlayCount(String postId, String refer, String from) {
        HttpResponse response = null;
        int count = 0;
        Log.e(getClass().getSimpleName(), "refer = " + refer + ", from = " + from);
        String url = ApiUrlHelper.expandPath("post/count", false, true, "/api/v1/");
        response = ApiHttpClient.getInstance(AppContext.getContext()).post(url,
                buildPlayCountParams(postId, refer, from));

        if (response != null) {
            InputStream inputStream = null;
            try {
                if (NetworkUtil.isResponseError(response)) {
                    EntityUtils.consume(response.getEntity());
                    return count;
                }
                inputStream = response.getEntity().getContent();
                JsonParser jsonParser = new JsonFactory().createJsonParser(inputStream);
                CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(AppContext
                        .getContext());
                JsonNode rootNode = objectMapper.readValue(jsonParser, JsonNode.class);
                count = objectMapper.treeToValue(rootNode.get("response"), Integer.class);
            } catch (Exception e) {
                count = -1;
                e.printStackTrace();
            } finally {
                FileUtils.closeSilently(inputStream);
            }
        }
        return count;
    }

    /**
     * The listener is installed before the clip starts, so its completion always reaches
     * playCurrent.
     */
    private void playBeepEffect() {
        BeepPlayer.getInstance().setOnCompletionListener(completionListener);
        BeepPlayer.getInstance().playEffect();
        beepPending = false;
    }

    /**
     * The callback is notified with the cursor before the audio is checked, so it fires even for a
     * post with no URL. With no callback and the player page showing, the page is flagged for
     * refresh. A STOPPED or PAUSED post also gets a count request, so a resume from pause is
     * counted again. MediaController's play info and state are updated on every path that has a
     * URL.
     */
    private void startPlayback(final PostInfo postInfo) {
        if (postInfo != null) {
            if (callBack != null) {
                callBack.onStartPlayList(currentIndex, postInfo);
            } else if (StringUtils.equals(Variables.getCurrentPageId(),
                    PlayerFragment.class.getSimpleName())) {
                Variables.setPlayerNeedUpdate(true);
            }
            AudioInfo audioInfo = postInfo.getAudio();
            if (audioInfo == null || TextUtils.isEmpty(audioInfo.getUrl())) {
                return;
            }
            if (audioInfo.getPlayState() == AudioInfo.STOPPED
                    || audioInfo.getPlayState() == AudioInfo.PAUSED) {

                // doInBackground ignores its parameters and uses the captured postInfo, which is
                // why the task runs with no arguments.
                new BaseAsyncTask<PostInfo, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(PostInfo... params) {
                        MySqlLiteDataBase.getInstance().insertStanyTuned(postInfo);
                        return requestPlayCount(postInfo.getId(), postInfo.getRefer(), postInfo.getFrom());
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Only positive counts are applied, so the 0 and -1 failure results leave
                        // the displayed count alone.
                        if (result != null && result > 0) {
                            if (callBack != null) {
                                callBack.updatePlayCount(result, postInfo);
                            }
                            FeedInfo feedInfo = FeedStore.getInstance().get(postInfo.getId());
                            if (feedInfo != null && feedInfo.getPost() != null) {
                                feedInfo.getPost().setPlayedCount(result);
                            }
                        }
                        
                    }

                }.originalExecute();
            }
            mediaController.updatePlayInfo(postInfo);
            mediaController.updatePlayState(audioInfo);
        }
    }

    /**
     * Rejected posts return false. Duplicates are not checked, so the same post can appear twice.
     */
    public boolean add(PostInfo postInfo) {
        PostInfo info = filter(postInfo);
        synchronized (playList) {
            return info != null && playList.add(info);
        }
    }

    /**
     * Unlike add, entries are neither filtered for audio nor cached in FeedStore; a null or empty
     * list is a no-op.
     */
    public void addList(List<PostInfo> postInfos) {
        synchronized (playList) {
            if (!CollectionUtils.isEmpty(postInfos)) {
                playList.addAll(postInfos);
            }
        }
    }

    /**
     * A non-empty queue is swapped for a new PostList rather than cleared, so a reference taken
     * earlier from getPlayList keeps its old contents. The cursor is not reset. A null query
     * result changes nothing.
     */
    public void addOfflineToPlayList(int offline) {
        ArrayList<PostInfo> posts = MySqlLiteDataBase.getInstance().queryAllOfflineList(offline);
        if (posts != null) {
            synchronized (playList) {
                if (hasPlayList()) {
                    playList = new PostList();
                }
                playList.addAll(posts);
            }
            beepPending = false;
        }
    }

    /**
     * A known tag gets its count raised and its callback replaced by the newest one; a new tag
     * starts at 1. For example, adding "a" twice gives a count of 2, so the first
     * removePlayListCallBack("a") keeps the entry and the second drops it.
     */
    public void addPlayListCallBack(String tag, AddPlayListCallBack callback) {
        PlayListCallbackInstance instance = null;
        if (callbackInstances.containsKey(tag)) {
            instance = callbackInstances.get(tag);
            instance.increase();
            instance.setCallBack(callback);
        }
        if (instance == null) {
            instance = new PlayListCallbackInstance(1, callback);
        }
        callbackInstances.put(tag, instance);

    }

    /**
     * The first entry whose audio id matches moves the cursor there and clears beepPending; if
     * none matches, it returns false and the cursor stays.
     */
    public boolean checkCurrentPositionAndReplace(AudioInfo audioInfo) {
        synchronized (playList) {
            if (!playList.isEmpty()) {
                for (int i = 0; i < getSize(); i++) {
                    String audioId = playList.get(i).getAudio().getId();
                    if (audioId.equals(audioInfo.getId())) {
                        setStartPlayPosition(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * reset runs first and sets playComplete to false, so the flag is set to true afterwards; the
     * persisted playlist is then deleted from the database.
     */
    public void clear() {
        reset();
        if (hasPlayList()) {
            playList.clear();
        }
        playComplete = true;
        MySqlLiteDataBase.getInstance().deletePlayList();
    }

    public void clearRandomIndices() {
        if (hasRandomIndices()) {
            randomIndices.clear();
        }
    }

    public boolean contain(String postId) {
        if (!CollectionUtils.isEmpty(playList)) {
            Iterator<PostInfo> iterator = playList.iterator();
            while (iterator.hasNext()) {
                PostInfo postInfo = iterator.next();
                if (StringUtils.equals(postInfo.getId(), postId)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Appends 0..size-1 after any existing entries, so callers clear first with
     * clearRandomIndices. Then, size times, a random entry among the first size is moved to the
     * front. For size 3 with draws 2, 1, 2: [0,1,2] becomes [2,0,1], then [0,2,1], then [1,0,2]. A
     * size of 0 adds nothing.
     */
    public void createRandomIndices(int size) {
        for (int i = 0; i < size; i++) {
            randomIndices.add(i);
        }

        for (int i = 0; i < size; i++) {
            Random random = new Random();
            int position = random.nextInt(size);
            int index = randomIndices.remove(position);
            randomIndices.addFirst(index);
        }
    }

    /**
     * Removes the entry only when its audio id matches the given post's audio id. The cursor
     * shifts down when the removed entry lies before it, so it stays on the same post; for
     * example, cursor 3 and position 1 give cursor 2.
     */
    public void delete(int position, PostInfo postInfo) {
        synchronized (playList) {
            if (position < playList.size() && position >= 0) {
                String id = playList.get(position).getAudio().getId();
                if (id.equals(postInfo.getAudio().getId())) {
                    playList.remove(position);
                    if (position < currentIndex) {
                        currentIndex--;
                    }
                }
            }
        }
    }

    /**
     * After removing the matching current post, the cursor steps back one and setStartPlayPosition
     * clamps it at 0. For example, removing at cursor 2 leaves cursor 1, so a default-mode
     * playNext moves to 2, the post that followed the removed one.
     */
    public void deleteCurrent(String audioId) {
        synchronized (playList) {
            if (currentIndex < playList.size() && currentIndex >= 0) {
                String id = playList.get(currentIndex).getAudio().getId();
                if (id.equals(audioId)) {
                    PostInfo post = playList.remove(currentIndex);
                    if (post != null) {
                        post.getAudio().setPlayState(AudioInfo.STOPPED);
                        post.getAudio().setFilePath(null);
                    }
                    currentIndex--;
                    setStartPlayPosition(currentIndex);
                }
            }
        }
    }

    /**
     * The queue becomes PreviewController's list object itself; setPlayList ignores a null list.
     */
    public void fillWithPreviewList() {
        setPlayList(PreviewController.getInstance().getCurrentPreviewList());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Scans from the cursor to the end, comparing each entry's audio id with the argument, and
     * falls back to the cursor when nothing matches; earlier entries are never searched.
     */
    public int getCurrentNextPostIndex(String postId) {
        synchronized (playList) {
            int index = currentIndex;
            if (!playList.isEmpty()) {
                for (int i = currentIndex; i < getSize(); i++) {
                    String currentPostId = playList.get(i).getAudio().getId();
                    if (currentPostId.equals(postId)) {
                        return i;
                    }
                }
            }
            return index;
        }
    }

    public PostInfo getCurrentPlayInfo() {
        return getPlayPost(currentIndex);
    }

    /**
     * As a side effect, moves the cursor to the entry with the same post id. An empty queue or
     * null post sets it to 0, and a post that is not found leaves it unchanged.
     */
    public int getIndex(PostInfo postInfo) {
        if (CollectionUtils.isEmpty(playList) || postInfo == null) {
            currentIndex = 0;
        } else {
            for (int i = 0; i < playList.size(); i++) {
                PostInfo post = playList.get(i);
                if (StringUtils.equals(post.getId(), postInfo.getId())) {
                    currentIndex = i;
                    break;
                }
            }
        }

        return currentIndex;
    }

    /**
     * Returns the entry at the cursor only when the cursor is above 0, in range, and the queue has
     * at least two entries; at cursor 0 it returns null.
     */
    public PostInfo getLastPlayInfo() {
        if (currentIndex > 0 && playList.size() > 1 && currentIndex < playList.size()) {
            return playList.get(currentIndex);
        }
        return null;
    }

    public PostList getPlayList() {
        return playList;
    }

    public PlayListMode getPlayListMode() {
        return playListMode;
    }

    public PostInfo getPlayPost(int index) {
        if (playList.isEmpty() || playList.size() <= index || index < 0) {
            return null;
        }
        return playList.get(index);
    }

    /**
     * Like getPlayPost(int), but also returns null unless the entry's audio id equals audioId.
     */
    public PostInfo getPlayPost(int index, String audioId) {
        if (playList.isEmpty() || playList.size() <= index || index < 0) {
            return null;
        }
        PostInfo postInfo = playList.get(index);
        if (postInfo.getAudio().getId().equals(audioId)) {
            return postInfo;
        }
        return null;
    }

    /**
     * Has no bounds check, so an index at or past getRandomIndicesCount() throws.
     */
    public int getRandomIndex(int index) {
        return randomIndices.get(index);
    }

    public int getRandomIndicesCount() {
        return randomIndices == null ? 0 : randomIndices.size();
    }

    public int getSize() {
        if (CollectionUtils.isEmpty(playList)) {
            return 0;
        } else {
            return playList.size();
        }
    }

    public int getStorePosition() {
        return storePosition;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Clamps the cursor into range and records it in storePosition. For example, with 5 entries
     * and cursor 7, index 4 is used. On an empty queue the index becomes -1, storePosition is set
     * to -1, and no page opens.
     */
    public void gotoCurrentPlayListPage(FragmentActivity activity) {
        int index = 0;
        if (currentIndex >= 0) {
            if (currentIndex < playList.size()) {
                index = currentIndex;
            } else {
                index = getSize() - 1;
            }
        }

        storePosition = index;
        PostInfo postInfo = getPlayPost(index);
        if (postInfo != null && activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postInfo.getId());
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE", FeedType.Post.getValue());
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_PLAYLIST.getValue());
            bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", index);
            FragmentUtils.navigateToPostActivityClearTop(activity, new FeedDetailFragment(), bundle);
        }
    }

    public boolean hasPlayList() {
        return !CollectionUtils.isEmpty(playList);
    }

    public boolean hasRandomIndices() {
        return getRandomIndicesCount() > 0;
    }

    /**
     * Sends the same count request as startPlayback, but without the database insert or player
     * updates. The post arrives as the task argument and is kept in a field for onPostExecute.
     */
    public void increasePlayCountOnly(PostInfo postInfo) {
        new BaseAsyncTask<PostInfo, Void, Integer>() {

            private PostInfo post;

            @Override
            protected Integer doInBackground(PostInfo... params) {
                post = params[0];
                return requestPlayCount(post.getId(), post.getRefer(), post.getFrom());
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result != null && result > 0) {
                    if (callBack != null) {
                        callBack.updatePlayCount(result, post);
                    }
                    FeedInfo feedInfo = FeedStore.getInstance().get(post.getId());
                    if (feedInfo != null && feedInfo.getPost() != null) {
                        feedInfo.getPost().setPlayedCount(result);
                    }
                }
                
            }

            
        }.originalExecute(postInfo);
    }

    public boolean isCanContinuePlayCurrent() {
        return !paused;
    }

    /**
     * Consumes a pending veto and returns false; otherwise it returns true unless paused. For
     * example, after setCanContinuePlayNext(false) the first call returns false and the next
     * returns true while not paused.
     */
    public boolean isCanContinuePlayNext() {
        boolean canContinuePlayNext = false;
        if (!this.canContinuePlayNext) {
            this.canContinuePlayNext = true;
        } else {
            if (!paused) {
                canContinuePlayNext = true;
            }
        }
        return canContinuePlayNext;
    }

    public boolean isDisturbAudioPlay() {
        return disturbAudio;
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(playList);
    }

    public boolean isHasMorePost() {
        return hasMorePost;
    }

    /**
     * True for an empty queue or a cursor at or past the last entry; with 3 entries, cursor 2 is
     * last.
     */
    public boolean isLast() {

        return ( playList.size() == 0 || (playList.size() > 0 && currentIndex >= playList.size() - 1));
    }

    public boolean isLikePlayList() {
        return likePlayList;
    }

    /**
     * Requires a valid current entry and the given post anywhere in the queue, not necessarily at
     * the cursor; then it is true when an entry follows the cursor.
     */
    public boolean isNextAvailable(PostInfo postInfo) {
        if (getPlayPost(getCurrentIndex()) == null || postInfo == null || !contain(postInfo.getId())) {
            return false;
        } else if ( currentIndex + 1 <= getSize() - 1 && getSize() > 0) {
            return true;
        }
        return false;
    }

    public boolean isPause() {
        return paused;
    }

    public boolean isPlayComplete() {
        return playComplete;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPlayingTag(String tag) {
        return playing && !TextUtils.isEmpty(tag) && StringUtils.equals(tag, this.tag);
    }

    public boolean isPreviousAvailable(PostInfo postInfo) {
        if (getPlayPost(getCurrentIndex()) == null || postInfo == null || !contain(postInfo.getId())) {
            return false;
        } else if ( currentIndex - 1 >= 0 && getSize() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares only the sizes and the first post ids, not the whole contents. An empty queue
     * against a non-empty list fails the size test before get(0) runs.
     */
    public boolean isSamePlayList(ArrayList<PostInfo> list) {
        return !CollectionUtils.isEmpty(list) && playList.size() == list.size()
                && StringUtils.equals(playList.get(0).getId(), list.get(0).getId());

    }

    /**
     * Returns false when the tag is unknown or its callback is null.
     */
    public boolean onClickBackground(String tag, int startPos, int pos) {
        if (callbackInstances.get(tag) == null) {
            return false;
        } else {
            AddPlayListCallBack callBack = callbackInstances.get(tag).getCallBack();
            if (callBack == null) {
                return false;
            } else {
                return callBack.addPlayList(startPos, pos);
            }
        }
    }

    public void pausePlayList(boolean pause) {
        this.paused = pause;
    }

    /**
     * An unplayable current post (null, no audio, empty URL, or unavailable) is skipped. In
     * non-default modes the cursor is raised here because playNext will not raise it, and playNext
     * then calls back into play. The result repeats until a playable post is found or isLast stops
     * it. The beep plays only for a cursor above 0, so the first entry never beeps; on the beep
     * path the audio starts later from completionListener.
     */
    public void play() {
        PostInfo postInfo = getCurrentPost();
        if (postInfo == null || postInfo.getAudio() == null
                || TextUtils.isEmpty(postInfo.getAudio().getUrl()) || !postInfo.getAudio().available()) {
            if (!isLast() && MediaController.getInstance().getPlayMode() != MediaController.PlayMode.MODE_DEFAULT) {
                currentIndex++;
            }
            playNext();
        } else {
            if (currentIndex > 0 && currentIndex <= playList.size() - 1 && beepPending) {
                playBeepEffect();
            } else {
                playPostAudio(postInfo);
                beepPending = false;
            }
        }
    }

    /**
     * Forces STOPPED so that startPlayback treats the post as a fresh start and requests its
     * count.
     */
    public void playCurrent() {
        if (currentIndex < playList.size() && currentIndex >= 0) {
            PostInfo postInfo = playList.get(currentIndex);
            postInfo.getAudio().setPlayState(AudioInfo.STOPPED);
            playPostAudio(postInfo);
        }
    }

    /**
     * Does nothing at the last entry, so the queue never wraps around.
     */
    public void playNext() {
        if (!isLast()) {
            // 默认是自动播放下一首， 选择单曲循环，不自增
            if (MediaController.getInstance().getPlayMode() == MediaController.PlayMode.MODE_DEFAULT) {
                currentIndex++;
            }
            beepPending = true;
            play();
        }
    }

    /**
     * Clamps the cursor to both ends before use; on an empty queue it ends at -1 and nothing
     * plays.
     */
    public void playOrPause() {
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (currentIndex >= playList.size()) {
            currentIndex = playList.size() - 1;
        }
        if (currentIndex < playList.size() && currentIndex >= 0) {
            playPostAudio(playList.get(currentIndex));
        }
    }

    /**
     * Steps back one, then play() uses the new index. From 3 it targets 2. From 1 it becomes 0.
     * At index 0 it returns without playing.
     */
    public void playPrevious() {
        if (currentIndex > 0) {
            currentIndex -= 1;
        } else {
            return;
        }

        if (currentIndex < -1) {
            Toaster.toastLong(R.string.no_papa_atfirst);
        } else {
            beepPending = true;
            play();
        }

    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void registerPlaylistCallback( PlayListCallBack callBack) {
        this.callBack = callBack;
    }

    public void removeListener() {
        this.callBack = null;
    }

    /**
     * When the count reaches zero, the tag's entry is dropped and PreviewController is told to
     * remove the same tag.
     */
    public void removePlayListCallBack( String tag) {
        if (callbackInstances.containsKey(tag)) {
            if (callbackInstances.get(tag).decrease()) {
                callbackInstances.remove(tag);
                PreviewController.getInstance().remove(tag);
            }
        }

    }

    /**
     * No bounds check, and unlike delete the cursor is not adjusted.
     */
    public PostInfo removePost(int index) {
        if (isEmpty()) {
            return null;
        }
        return playList.remove(index);

    }

    /**
     * A non-empty queue is swapped for a new list, and the old object keeps its entries. The
     * playing flag, storePosition and randomIndices are left as they are. The listener is notified
     * only after all state is reset.
     */
    public void reset() {
        currentIndex = 0;
        synchronized (playList) {
            if (hasPlayList()) {
                playList = new PostList();
            }
        }

        this.tag = null;
        paused = false;
        beepPending = false;
        hasMorePost = false;
        likePlayList = false;
        playComplete = false;

        if (callBack != null) {
            callBack.onResetPlayList();
        }
    }

    /**
     * Steps the cursor back without clamping; getCurrentPost later raises a negative value to 0.
     */
    public void resumePlayByAfterPlayCommit() {
        currentIndex--;
    }

    /**
     * Inserts posts in queue order and stops at the first failed insert, so later posts are not
     * saved.
     */
    public void savePlayList() {
        if (hasPlayList()) {
            synchronized (playList) {
                for (PostInfo post : playList) {
                    boolean result = MySqlLiteDataBase.getInstance().insertPlayList(post);
                    if (!result) {
                        break;
                    }
                }
            }
        }
    }

    public void setCanContinuePlayNext(boolean canContinuePlayNext) {
        this.canContinuePlayNext = canContinuePlayNext;
    }

    public void setCurrentFromDetail() {
        PostInfo postInfo = getCurrentPlayInfo();
        if (postInfo != null) {
            postInfo.setFrom(PlayListController.FROM_FEED_DETAIL);
        }
    }

    public void setCurrentFromPlayer() {
        PostInfo postInfo = getCurrentPlayInfo();
        if (postInfo != null) {
            postInfo.setFrom(PlayListController.FROM_PLAYER);
        }
    }

    public void setHasMore(boolean hasMorePost) {
        this.hasMorePost = hasMorePost;
    }

    public void setIndex(int index) {
        currentIndex = index;
    }

    public void setLikePlayList(boolean likePlayList) {
        this.likePlayList = likePlayList;
    }

    public void setNextContinuePlayDisturbAudio(boolean stop) {
        disturbAudio = stop;
    }

    public void setPlayCompletion(boolean playComplete) {
        this.playComplete = playComplete;
    }

    /**
     * Adopts the caller's list by reference and leaves the cursor untouched, so it may point past
     * the new end.
     */
    public void setPlayList( PostList list) {
        if (playList != list && list != null) {
            playList = list;
        }
    }

    public void setPlayListMode(PlayListMode playMode) {
        this.playListMode = playMode;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Stopping clears the current queue object in place, unlike reset, and drops the tag; starting
     * records the tag.
     */
    public void setPlayingTag(boolean playing, String tag) {
        this.playing = playing;
        this.tag = playing ? tag : null;
        
        if (!playing && !isEmpty()) {
            playList.clear();
        }
    }

    /**
     * Copies the given posts only when the held preview list already has entries; otherwise
     * nothing changes.
     */
    public void setPreviewList(List<PostInfo> previewList) {
        if (!CollectionUtils.isEmpty(this.previewList)) {
            this.previewList.clear();
            this.previewList.addAll(previewList);
        }
    }

    /**
     * Negative indexes become 0, and clearing beepPending makes the next play() start without a
     * beep.
     */
    public void setStartPlayPosition(int index) {
        currentIndex = Math.max(0, index);
        beepPending = false;
    }

    public void setStorePost(int position) {
        this.storePosition = position;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Removes the first entry whose audio id matches. If it lay before the cursor, the cursor
     * shifts down and false is returned. If it was the current entry, true is returned and the
     * cursor now points at the following post. A match after the cursor, or no match, returns
     * false.
     */
    public boolean tryDeleteIsCurrent(String audioId) {
        synchronized (playList) {
            int size = getSize();
            for (int i = 0; i < size; i++) {
                if (playList.get(i).getAudio().getId().equals(audioId)) {
                    playList.remove(i);
                    if (i < currentIndex) {
                        currentIndex--;
                    } else if (i == currentIndex) {
                        return true;
                    }
                    break;
                }
            }
            return false;
        }
    }

    public void unregisterPlaylistCallback( PlayListCallBack callBack) {
        if (this.callBack == callBack) {
            this.callBack = null;
        }
    }

    /**
     * Counts how many registrations share one tag and keeps the most recently set callback.
     */
    public class PlayListCallbackInstance {

        private int count;

        private AddPlayListCallBack callBack;

        PlayListCallbackInstance(int count, AddPlayListCallBack callBack) {
            this.count = count;
            this.callBack = callBack;
        }

        /**
         * The count never drops below zero, and it returns true whenever the count is zero,
         * including when it was already zero.
         */
        public boolean decrease() {

            if (count > 0) {
                count--;
            }
            return count == 0;
        }

        public AddPlayListCallBack getCallBack() {
            return callBack;
        }

        public void increase() {
            count++;
        }

        public void setCallBack(AddPlayListCallBack callBack) {
            this.callBack = callBack;
        }
    }
}
