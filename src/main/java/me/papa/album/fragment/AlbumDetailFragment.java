/*
 * Shows one album: a header with cover image, blurred mask, title, description, author avatar,
 * counts, favor and random-play controls, above a paged list of the album's posts. Loading follows
 * a fixed order. onCreate starts a loader for the cached album info. If that info exists, it is
 * bound and the base class's list cache is restarted, and onDiskCacheLoaded then fetches album
 * info from the network. Without cached info, the network fetch starts at once. A successful album
 * info response binds the header and requests the first post page, which replaces what is listed.
 * The album field, the adapter's post list and the play list manager's random order tagged with
 * albumId are shared by binding, favoring, random play and removals. Changes made on other screens
 * arrive through Variables flags read in onResume, syncAfterChange and onUpdate.
 */
package me.papa.album.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AlbumDetailAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.AlbumInfoRequest;
import me.papa.api.request.album.AlbumFavorRequest;
import me.papa.api.request.album.AlbumUnrecommendRequest;
import me.papa.api.request.album.PostListRequest;
import me.papa.controller.OfflineController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.enumeration.ChannelType;
import me.papa.enumeration.OfflineState;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.loader.DiskCacheLoader;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.DiskCache;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.AlbumDetailResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.model.response.PostListResponse;
import me.papa.service.AuthHelper;
import me.papa.service.PreloadService;
import me.papa.store.AlbumStore;
import me.papa.task.BaseAsyncTask;
import me.papa.task.FullMaskTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.AlbumMoreDialogBuilder;
import me.papa.widget.image.CircleImageView;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Registers for offline state changes between onResume and onPause, and as the header image's load
 * listener so a mask is built from each newly loaded cover.
 */
public class AlbumDetailFragment extends BaseListFragment implements OfflineController.OnStateChangeListener, PaImageView.OnLoadListener {
    /**
     * Generated once per instance; the same id is used to init, restart and destroy the album info
     * loader in the activity's LoaderManager.
     */
    private int infoLoaderId = ViewUtils.generateViewId();

    private ViewGroup coverLayout;
    private PaImageView headerImage;
    private ViewGroup maskLayout;
    private TextView titleText;
    private TextView descText;
    private CircleImageView avatarIcon;
    private TextView postCountText;
    private TextView favorCountText;
    private ViewGroup operationLayout;
    private TextView cancelEditText;
    private AlbumInfoRequest albumInfoRequest;
    private AlbumInfoCallbacks albumInfoCallbacks;
    private PostListRequest postListRequest;
    private PostListCallbacks postListCallbacks;
    /**
     * The album currently shown; it stays null until cached or network album info arrives, and
     * most header code checks it before use.
     */
    private AlbumInfo album;
    /**
     * The object returned by AlbumStore.put; kept so a favor toggle can copy the new likes count
     * onto it as well.
     */
    private AlbumInfo storedAlbum;
    private String albumId;
    private AlbumDetailAdapter adapter;
    private ViewGroup favorLayout;
    private ImageView favorIcon;
    private TextView favorBadgeText;
    private ViewGroup randomPlayLayout;
    private ImageView randomPlayIcon;
    private ViewGroup offlineLayout;
    private TextView offlineHitText;
    private AlbumMoreDialogBuilder moreDialogBuilder;
    /**
     * Replaced on each recount; refreshOfflineCount cancels the previous task before starting a
     * new one.
     */
    private OfflineCountTask offlineCountTask;
    /**
     * Toggled through setEditMode, which shows operationLayout; it is reset to false on resume, on
     * an empty page and when the last post is removed.
     */
    private boolean editMode;
    /**
     * Read from the arguments; CHANNEL_HOT picks the unrecommend path for a deleted album, and the
     * value is passed on to the description screen and the more dialog.
     */
    private int channelType;
    /**
     * URL of the last cover a mask was built from, so repeated loads of the same URL do not
     * rebuild it.
     */
    private String lastImageUrl;
    private FullMaskTask maskTask;

    /**
     * bindAlbumInfo here covers a view that is rebuilt while album is already set; on a first
     * creation album is still null and nothing is bound.
     */
    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            final View headerView = inflater.inflate(getHeaderLayoutResource(), null);
            listView.addHeaderView(headerView, null, false);
            bindViews(headerView);
            bindAlbumInfo();
        }
    }

    /**
     * The footer goes on the inner refreshable ListView rather than the pull-to-refresh wrapper,
     * with no data and not selectable.
     */
    @Override
    protected void addFooter(LayoutInflater inflater) {
        if (listView != null) {
            final View footerView = inflater.inflate(R.layout.layout_album_detail_footer, null);
            listView.getRefreshableView().addFooterView(footerView, null, false);
        }
    }


    /**
     * type and start are not read here. Every post is copied into a new PostList, and each gets a
     * listIndex equal to its position. If post matches an entry by id, that index is copied onto
     * post. For posts [a, b, c] and a post with b's id, post gets listIndex 1. An empty list
     * leaves the preview list untouched.
     */
    @Override
    protected void createPreviewList(int type, int start, PostInfo post) {
        List<PostInfo> posts = getPosts();
        if (!CollectionUtils.isEmpty(posts)) {
            PostList list = new PostList();
            for (int i = 0; i < posts.size(); i++) {
                PostInfo temp = posts.get(i);
                temp.setListIndex(list.size());
                list.add(temp);
                if (post != null && StringUtils.equals(post.getId(), temp.getId())) {
                    post.setListIndex(temp.getListIndex());
                }
            }
            previewListManager.setPid(getSimpleName());
            previewListManager.setPreviewList(list);
        }
    }

    /**
     * The pause icon is shown only when the player is playing and the play list is tagged with
     * this album.
     */
    private void updateRandomPlayIcon() {
        if (playListManager.isPlayingTag(albumId) && audioPlayer.isPlaying()) {
            randomPlayIcon.setImageResource(R.drawable.album_pause_icon);
        } else {
            randomPlayIcon.setImageResource(R.drawable.album_play_icon);
        }
    }

    private void bindAlbumInfo() {
        if (album != null) {
            // An album with no posts has no cover to load, so the mask is hidden instead of
            // waiting for onLoad to build one.
            if (album.getPostCount() > 0) {
                headerImage.setUrl(album.getImageLarge());
            } else {
                hideMask();
            }
            titleText.setText(album.getTitle());
            if (TextUtils.isEmpty(album.getSummary())) {
                descText.setText(R.string.album_no_desc);
                // Only the album's author gets the edit icon and the click that opens the
                // description screen through the R.id.desc case in onClick.
                if (album.getAuthor() != null && AuthHelper.getInstance().isCurrentUser(album.getAuthor().getId())) {
                    descText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.album_desc_edit_icon, 0);
                    descText.setOnClickListener(this);
                } else {
                    descText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    descText.setOnClickListener(null);
                }
            } else {
                descText.setText(album.getSummary());
                descText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                descText.setOnClickListener(null);
            }
            // The avatar click is wired only here, so the avatar_icon case in onClick always has
            // an author to open.
            if (album.getAuthor() != null) {
                avatarIcon.setOnClickListener(this);
                avatarIcon.setUrl(album.getAuthor().avatarSmall());
            }
            postCountText.setText(AppContext.getString(R.string.album_post_count, album.getPostCount()));
            favorCountText.setText(AppContext.getString(R.string.album_favor_count, album.getLikesCount()));
            randomPlayLayout.setOnClickListener(this);
            refreshFavorState();
            updateRandomPlayIcon();
        }
    }

    /**
     * The check is made on randomPlayLayout only; offlineLayout is always shown and hidden
     * together with it, sharing one Animation instance.
     */
    private void updateRandomPlayVisibility() {
        if (getAdapter().isEmpty()) {
            if (randomPlayLayout.getVisibility() == View.VISIBLE) {
                final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_out);
                animation.setDuration(500L);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set when the 500 ms fade ends, so the rows stay visible while
                        // they fade.
                        randomPlayLayout.setVisibility(View.GONE);
                        offlineLayout.setVisibility(View.GONE);
                        randomPlayLayout.clearAnimation();
                        offlineLayout.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                randomPlayLayout.startAnimation(animation);
                offlineLayout.startAnimation(animation);
            }
        } else {
            if (randomPlayLayout.getVisibility() != View.VISIBLE) {
                final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_in);
                animation.setDuration(500L);
                // The views are made visible before the fade-in starts, otherwise the animation
                // would run on hidden views.
                randomPlayLayout.setVisibility(View.VISIBLE);
                offlineLayout.setVisibility(View.VISIBLE);
                randomPlayLayout.startAnimation(animation);
                offlineLayout.startAnimation(animation);
            }
        }
    }

    /**
     * The callbacks and the request are created on first use and reused for every later fetch of
     * this album.
     */
    private void requestAlbumInfo() {
        AlbumInfoCallbacks callbacks = albumInfoCallbacks;
        if (callbacks == null) {
            albumInfoCallbacks = callbacks = new AlbumInfoCallbacks();
        }
        AlbumInfoRequest request = albumInfoRequest;
        if (request == null) {
            albumInfoRequest = request = createAlbumInfoRequest(callbacks);
        }
        request.perform(albumId);
    }

    private List<PostInfo> getPosts() {
        return getAdapter().getList();
    }

    /**
     * The stop branch clears the playing tag, stops and resets the player and drops the random
     * order, so the next start shuffles again. The start branch resumes an existing random order
     * at the manager's current index. Without one, it creates an order over posts.size() entries
     * and starts at 0.
     */
    private void toggleRandomPlay() {
        if (playListManager.isPlayingTag(albumId) && audioPlayer.isPlaying()) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_stop_random_play");
            playListManager.setPlayingTag(false, null);
            audioPlayer.forceStopAudio(true);
            audioPlayer.reset();
            playListManager.clearRandomIndices();
        } else {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_start_random_play");
            audioPlayer.setCurrentPid(getSimpleName());
            List<PostInfo> posts = getPosts();
            // With no posts there is nothing to play, so nothing is cleared and the icon is
            // refreshed without change.
            if (CollectionUtils.isEmpty(posts)) {
                return;
            }
            // Both lists are emptied first so entries from another screen do not mix into this
            // album's play list.
            previewListManager.clear();
            playListManager.clear();
            final int index;
            if (playListManager.hasRandomIndices()) {
                index = playListManager.getIndex();
            } else {
                index = 0;
                playListManager.createRandomIndices(posts.size());
            }
            // The tag must be set before fillPlayList, which builds the shuffled list only when
            // the tag is empty or equals albumId and otherwise falls back to the preview list.
            playListManager.setTag(albumId);
            PostInfo randomPost = posts.get(index);
            createPreviewList(FromType.FROM_PLAYLIST.getValue(), index, randomPost);
            fillPlayList();
            playListManager.setPlaying(true);
            audioPlayer.playPlayList(true);
        }
        updateRandomPlayIcon();
    }

    /**
     * Album info responses are always cached, under the same file name readCachedAlbumInfo reads,
     * so the next visit can show the header from disk; the file object is rebuilt on each call.
     */
    private AlbumInfoRequest createAlbumInfoRequest(AlbumInfoCallbacks callbacks) {
        return new AlbumInfoRequest(this, callbacks) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                cacheFile = new File(AppContext.getCacheDir(), getAlbumInfoCacheFilename());
                return cacheFile;
            }

            @Override
            public boolean isNeedCache() {
                return true;
            }
        };
    }

    /**
     * The cache file matches the one loadCachedResponse reads and is built once per request
     * object; whether a response is written is set per call by setNeedCache in requestPostList.
     */
    private PostListRequest createPostListRequest(PostListCallbacks callbacks) {
        return new PostListRequest(this, callbacks) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                if (cacheFile == null) {
                    cacheFile = new File(AppContext.getCacheDir(), AlbumDetailFragment.this.getCacheFilename());
                }
                return cacheFile;
            }
        };
    }

    /**
     * actionbar_compose comes from the button AlbumDetailActionBar adds; the desc click is wired
     * only for the author of an album with no summary.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_icon:
                getUserLinkClickListener().onClick(album.getAuthor());
                break;
            case R.id.actionbar_compose:
                showMoreDialog();
                break;
            case R.id.desc:
                final Bundle desBundle = new Bundle();
                // The channel type travels under the same argument key this fragment reads in
                // onCreate.
                desBundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE", channelType);
                getAlbumInfoLinkListener().onShow(false, album.getId(), album.getTitle(), album.getSummary(), desBundle);
                break;
            case R.id.favor_layout:
                // A logged-out user is sent to the login screen instead of toggling.
                if (AuthHelper.getInstance().isLogined()) {
                    toggleFavor();
                }else{
                    if(getActivity() != null){
                        LoginRegisterActivity.showUp(getActivity());
                    }
                }
                break;
            case R.id.random_play_layout:
                onRandomPlayClicked();
                break;
            case R.id.cancel_edit:
                setEditMode(false);
                break;
        }
    }

    /**
     * Repeated taps within the throttle window are dropped; the play timer's stop flag is cleared
     * before playback is toggled.
     */
    private void onRandomPlayClicked(){
        if (checkClickThrottle()) {
            playListManager.setTimerStop(false);
            toggleRandomPlay();
        }
    }

    /**
     * Callers check album for null first. The badge is capped: 150 likes shows "99+", while 99
     * shows "99".
     */
    private void refreshFavorState() {
        if (album.getFavored()) {
            favorIcon.setImageResource(R.drawable.timeline_favored_icon);
            favorBadgeText.setTextColor(AppContext.getColor(R.color.white));
        } else {
            favorIcon.setImageResource(R.drawable.timeline_favor_icon);
            favorBadgeText.setTextColor(AppContext.getColor(R.color.red));
        }
        if (album.getLikesCount() > 99) {
            favorBadgeText.setText("99+");
        } else {
            favorBadgeText.setText(String.valueOf(album.getLikesCount()));
        }
    }

    /**
     * The local state is flipped at once without waiting for the response. The favored flag and
     * likes count change, and the album is put back into AlbumStore. storedAlbum gets the same
     * count, and Variables is flagged so other screens can refresh. Before album info has arrived,
     * only a loading toast is shown.
     */
    private void toggleFavor() {
        if (album != null) {
            boolean favored = album.getFavored();
            // The request gets the state from before the flip, so an album that is favored now is
            // sent with true.
            new AlbumFavorRequest(this, new AbstractApiCallbacks<String>() {
                @Override
                protected void onSuccess(String response) {
                }
            }).perform(albumId, favored);
            album.setFavored(!favored);
            if (favored) {
                album.decreaseLikesCount();
            } else {
                album.increaseLikesCount();
            }
            AlbumStore.getInstance().put(album);
            favorCountText.setText(AppContext.getString(R.string.album_favor_count, album.getLikesCount()));
            if (storedAlbum != null) {
                storedAlbum.setLikesCount(album.getLikesCount());
            }
            Variables.setAlbumFavorUpdated(true);
            refreshFavorState();
        } else {
            Toaster.toastShort(R.string.loading_data);
        }
    }

    /**
     * The builder is made once, and channel and channel type are fixed at that time. setAlbum runs
     * on every call so the dialog always reflects the latest album object.
     */
    private void showMoreDialog() {
        if (getActivity() != null && album != null) {
            if (AuthHelper.getInstance().isLogined()) {
                if (moreDialogBuilder == null) {
                    moreDialogBuilder = new AlbumMoreDialogBuilder(this, album);
                    moreDialogBuilder.setChannel(refer);
                    moreDialogBuilder.setChannelType(channelType);
                }
                moreDialogBuilder.setAlbum(album);
                moreDialogBuilder.create().show();
            } else {
                LoginRegisterActivity.showUp(getActivity());
            }
        }
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }


    private class AlbumInfoCallbacks extends AbstractApiCallbacks<AlbumDetailResponse> {

        @Override
        protected void onSuccess(AlbumDetailResponse response) {
            album = response.getAlbum();
            // For a deleted album, the favored flag is cleared locally and the delete position is
            // handed to the list that opened this screen. A toast is shown, and the album is then
            // dropped on the server side before going back.
            if (album.isDelete()) {
                if (album.getFavored()) {
                    album.setFavored(false);
                }
                // previousFragmentName tells which list opened this screen, so only that list
                // receives argumentIndex as the position to delete.
                if (StringUtils.equals(previousFragmentName, AlbumCreatedFragment.class.getSimpleName())) {
                    Variables.setCreatedAlbumDeleteIndex(argumentIndex);
                } else if (StringUtils.equals(previousFragmentName, AlbumFavoredFragment.class.getSimpleName())) {
                    Variables.setFavoredAlbumDeleteIndex(argumentIndex);
                }
                Toaster.toastShort(R.string.album_deleted);
                // Albums reached from the hot channel are unrecommended, and their id is stored in
                // Variables once that succeeds.
                if (channelType == ChannelType.CHANNEL_HOT.getValue()) {
                    new AlbumUnrecommendRequest(AlbumDetailFragment.this, new AbstractApiCallbacks<String>() {
                        @Override
                        protected void onSuccess(String response) {
                            Variables.setUnRecommendId(albumId);
                            // Going back is posted through handler and is skipped if the fragment
                            // has lost its activity by the time it runs.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                        }
                    }).perform(refer,albumId);
                } else {
                    // Outside the hot channel the album goes through AlbumFavorRequest with true,
                    // the same argument toggleFavor passes for a currently favored album.
                    new AlbumFavorRequest(AlbumDetailFragment.this, new AbstractApiCallbacks<String>() {
                        @Override
                        protected void onSuccess(String response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                        }
                    }).perform(albumId, true);
                }
            } else {
                // Title, played count and likes count are copied onto the object AlbumStore
                // returns, so holders of that object see fresh values.
                storedAlbum = AlbumStore.getInstance().put(album);
                if (storedAlbum != null) {
                    storedAlbum.setTitle(album.getTitle());
                    storedAlbum.setPlayedCount(album.getPlayedCount());
                    storedAlbum.setLikesCount(album.getLikesCount());
                }
                bindAlbumInfo();
                // The first page is requested only after album info succeeds, with clearing so
                // cached rows are replaced rather than appended to.
                requestPostList(true);
            }
        }

        @Override
        protected void onRequestFail(ApiResponse<AlbumDetailResponse> response) {
            // On failure an error message is shown and no post list request follows.
            ResponseMessage.show(response);
        }
    }

    private class PostListCallbacks extends AbstractStreamingApiCallbacks<PostListResponse> {
        /**
         * Set before each request and consumed by the first applied response, so clearing happens
         * once per request.
         */
        private boolean clearOnAdd;

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        protected void onRequestFail(ApiResponse<PostListResponse> response) {
            ResponseMessage.show(response);
        }

        @Override
        protected void onSuccess(PostListResponse response) {
            // Clearing runs only while resumed, together with the refill and the notify.
            if (isResumed() && response != null && response.getResponse() != null) {
                // Resetting the flag here keeps later streamed responses of the same request from
                // wiping rows already added.
                if (clearOnAdd) {
                    getAdapter().clearItem();
                    clearOnAdd = false;
                }
                LooseListResponse<PostInfo> looseListResponse = response.getResponse().getLooseListResponse();
                if (looseListResponse != null) {
                    List<PostInfo> posts = looseListResponse.getList();
                    // An empty page leaves edit mode, since there are no rows to edit.
                    if (!CollectionUtils.isEmpty(posts)) {
                        getAdapter().addItem(posts);
                    } else {
                        setEditMode(false);
                    }
                    // The cursor and hasMore flag from this page drive the next load-more request
                    // and the load-more footer below.
                    setNextCursorId(looseListResponse.getNextCursorId());
                    setNeedLoadMore(looseListResponse.getHasMore());
                }

                getAdapter().notifyDataSetChanged();
                updateEmptyView();
                updateRandomPlayVisibility();
                // New rows may include already downloaded audio, so the offline count is
                // recomputed after every applied page.
                refreshOfflineCount();
                listView.showLoadMoreView(isNeedLoadMore());
            }
        }

        @Override
        public void onRequestStart() {
            // toggleLoading runs once at start and once at finish, so these two calls must stay
            // paired.
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            // The pull-to-refresh spinner is ended whether the request succeeded or failed.
            listView.onRefreshComplete();
        }
    }

    /**
     * For albumId "42" this gives "album_info_42.json" in the app cache directory.
     */
    private String getAlbumInfoCacheFilename() {
        return "album_info_" + albumId + ".json";
    }

    /**
     * Any previous count task is cancelled first, so each call leaves one task counting the latest
     * list.
     */
    private void refreshOfflineCount() {
        if (offlineCountTask != null) {
            offlineCountTask.cancel(true);
            offlineCountTask = null;
        }
        offlineCountTask = new OfflineCountTask();
        offlineCountTask.originalExecute();
    }

    /**
     * Counts the album's posts whose audio has been fully downloaded for offline use.
     */
    private class OfflineCountTask extends BaseAsyncTask {
        // Copied on the main thread, where the task is made, so that load-more and removals do not
        // change the list while it is counted.
        private final List<PostInfo> posts = new ArrayList<PostInfo>(getPosts());

        @Override
        final protected Object doInBackground(Object[] params) {
            // The count is returned as an Object to match the untyped task signature, then cast
            // back in onPostExecute.
            return computeOfflineCount();
        }

        @Override
        final protected void onPostExecute(Object result) {
            showOfflineCount((Integer) result);
        }

        protected Integer computeOfflineCount(Void... params) {
            int count = 0;
            // Reads the copy of the adapter list from the background thread and does one database
            // query per post. Only the DONE state counts.
            if (!getAdapter().isEmpty()) {
                for (PostInfo post : posts) {
                    // Every post is expected to carry audio; its id is the key for the offline
                    // database lookup.
                    final String audioId = post.getAudio().getId();
                    AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance().queryByAudioId(audioId);
                    if (offlineInfo != null && offlineInfo.getState() == OfflineState.DONE.getValue()) {
                        count++;
                    }
                }
            }
            return count;
        }

        /**
         * A count of 0 clears the hint text; 3 fills the album_offline_text format with 3. The
         * adapter is notified so rows redraw after the recount.
         */
        protected void showOfflineCount(Integer count) {
            if (count > 0) {
                offlineHitText.setText(AppContext.getString(R.string.album_offline_text, count));
            } else {
                offlineHitText.setText("");
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Started without arguments, so the loader keeps its default deliverOnly setting; nothing is
     * started when the fragment is detached.
     */
    private void initInfoLoader() {
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(infoLoaderId, null, new ReadInfoCacheCallbacks());
        }
    }

    /**
     * Passing deliverOnly false makes onCreateLoader call setDeliverOnly(false); restartLoader
     * replaces any loader already under infoLoaderId.
     */
    private void restartInfoLoader() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("deliverOnly", false);
        getActivity().getSupportLoaderManager().restartLoader(infoLoaderId, bundle, new ReadInfoCacheCallbacks());
    }

    protected class ReadInfoCacheCallbacks implements LoaderManager.LoaderCallbacks<AlbumInfo> {

        @Override
        public Loader<AlbumInfo> onCreateLoader(int id, Bundle args) {
            // The disk read runs in the loader's loadInBackground rather than on the main thread.
            DiskCacheLoader loader = new DiskCacheLoader(getActivity()) {
                @Override
                public AlbumInfo loadInBackground() {
                    return readCachedAlbumInfo();
                }
            };

            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AlbumInfo> loader, AlbumInfo data) {
            if (getActivity() != null) {
                // The loader is destroyed after its first result, so each init or restart yields
                // exactly one onAlbumInfoReady call.
                getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                onAlbumInfoReady(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<AlbumInfo> loader) {

        }
    }

    /**
     * Returns null when the fragment is detached or no album info has been cached yet, which sends
     * onAlbumInfoReady to the network.
     */
    private AlbumInfo readCachedAlbumInfo() {
        File file;
        final String path = getAlbumInfoCacheFilename();
        if (getActivity() != null && !TextUtils.isEmpty(path)) {
            file = new File(AppContext.getCacheDir(), getAlbumInfoCacheFilename());
            if (file != null && file.exists()) {
                return AlbumDetailResponse.loadCacheContent(file, getSimpleName());
            }
        }
        return null;
    }

    /**
     * With cached info, the header is bound from disk and the base class's list cache is
     * restarted. The network album info is then requested from onDiskCacheLoaded. Without it, the
     * network is asked straight away.
     */
    private void onAlbumInfoReady(AlbumInfo albumInfo) {
        if (albumInfo == null) {
            requestAlbumInfo();
        } else {
            album = albumInfo;
            bindAlbumInfo();
            super.restartCacheLoader();
        }
    }

    /**
     * Reads the post list cached under getCacheFilename; it returns null when detached or when no
     * file exists.
     */
    @Override
    protected BaseListResponse<PostInfo> loadCachedResponse() {
        File file;
        final String path = getCacheFilename();
        if (getActivity() != null && !TextUtils.isEmpty(path)) {
            file = new File(AppContext.getCacheDir(), getCacheFilename());
            if (file != null && file.exists()) {
                return PostInfo.loadSerializedList(file, getSimpleName());
            }
        }
        return null;
    }

    /**
     * A valid cache fills the adapter, cursor, hasMore and timestamp, so the list shows at once.
     * requestAlbumInfo runs whether or not the cache was used. Its success requests the first page
     * with clearing, which replaces these cached rows.
     */
    @Override
    protected void onDiskCacheLoaded(DiskCache diskCache) {
        if (isCacheValid(diskCache)) {
            List<PostInfo> posts = diskCache.getResponse().getLooseListResponse().getList();
            getAdapter().addItem(posts);
            setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
            setRequestTimeStamp(diskCache.getResponse().getTimestamp());
            getAdapter().notifyDataSetChanged();
            onCacheApplied();
            listView.showLoadMoreView(isNeedLoadMore());
        }
        updateRandomPlayVisibility();
        requestAlbumInfo();
    }

    /**
     * Cache restarts asked for by the base class go through the album info loader first. The list
     * cache is restarted only afterwards, by super.restartCacheLoader in onAlbumInfoReady.
     */
    @Override
    protected void restartCacheLoader() {
        restartInfoLoader();
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    /**
     * A shuffled list is built only when the play list is untagged or tagged with this album and a
     * random order exists; otherwise the preview list is used. Random indices [2, 0, 1] over posts
     * [a, b, c] give [c, a, b] with listIndex 0, 1, 2. The play list is saved through
     * PreloadService in every case.
     */
    @Override
    protected void fillPlayList() {
        String playingTag = playListManager.getTag();
        if (TextUtils.isEmpty(playingTag) || StringUtils.equals(playingTag, albumId)) {
            PostList list = new PostList();
            if (playListManager.hasRandomIndices()) {
                List<PostInfo> posts = getPosts();
                int size = playListManager.getRandomIndicesCount();

                for (int i = 0; i < size; i++) {
                    // The random indices were created for posts.size(); onUpdate drops them when a
                    // post is removed while this album is the playing tag.
                    PostInfo info = posts.get(playListManager.getRandomIndex(i));
                    if (info != null) {
                        info.setRefer(albumId);
                        info.setFrom("album");
                        info.setType("album");
                        info.setListIndex(list.size());
                        list.add(info);
                    }
                }
                playListManager.setPlayList(list);
            } else {
                playListManager.fillWithPreviewList();
            }
        } else {
            playListManager.fillWithPreviewList();
        }
        PreloadService.savePlayListService();
    }

    @Override
    protected int getEmptyTextResource() {
        return R.string.empty_album;
    }

    /**
     * A refresh goes through album info, whose success requests the first page with clearing; a
     * load-more asks for the next post page only, without clearing.
     */
    @Override
    protected void constructAndPerformRequest(boolean refresh, boolean cleanCache) {
        if (refresh) {
            requestAlbumInfo();
        } else {
            requestPostList(refresh);
        }
    }

    /**
     * The guards run in order: detached, already loading, then no network, which shows a toast and
     * resets the list. clear sets the callbacks' clearOnAdd, the request's clearOnAdd and its
     * caching together, so only first-page loads are marked for caching.
     */
    private void requestPostList(boolean clear) {
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else if (loading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (listView != null) {
                listView.reset();
            }
        } else {
            PostListCallbacks callbacks = postListCallbacks;
            if (callbacks == null) {
                postListCallbacks = callbacks = new PostListCallbacks();
            }
            PostListRequest request = postListRequest;
            if (request == null) {
                postListRequest = request = createPostListRequest(callbacks);
            }
            callbacks.setClearOnAdd(clear);
            request.setClearOnAdd(clear);
            request.setNeedCache(clear);
            request.perform("album", albumId);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Nothing happens when the mode is unchanged, so repeated calls do not redraw; operationLayout
     * must already be bound from the header.
     */
    public void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            operationLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public AlbumDetailAdapter getAdapter() {
        // Created on first use with whatever activity is attached at that moment, then kept for
        // the fragment's life.
        if (adapter == null) {
            adapter = new AlbumDetailAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another screen marked this album as removed: the pending delete index is moved to the
        // list that opened this one, the shared flags are reset, and the screen goes back.
        if (StringUtils.equals(Variables.getAlbumRemoved(), albumId)) {
            if (StringUtils.equals(previousFragmentName, AlbumCreatedFragment.class.getSimpleName())) {
                Variables.setCreatedAlbumDeleteIndex(Variables.getAlbumDeleteIndex());
                Variables.setAlbumDeleteIndex(-1);
                Variables.setAlbumRemoved(null);
            } else if (StringUtils.equals(previousFragmentName, AlbumFavoredFragment.class.getSimpleName())) {
                Variables.setFavoredAlbumDeleteIndex(Variables.getAlbumDeleteIndex());
                Variables.setAlbumDeleteIndex(-1);
                Variables.setAlbumRemoved(null);
            }
            getActivity().onBackPressed();
        }
        // Paired with the removal in onPause, so onChange only arrives while the fragment is
        // resumed.
        OfflineController.getInstance().addStateChangeListener(this);
        syncAfterChange();
        setEditMode(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        OfflineController.getInstance().removeStateChangeListener(this);
    }

    private void syncAfterChange() {
        // updateRemovedItem yields the post removed elsewhere, or null when none was removed.
        PostInfo post = getAdapter().updateRemovedItem();
        // If that removal emptied the album, the mask, play rows and empty view are updated, and
        // Variables is flagged so album lists can refresh.
        if (getAdapter().isEmpty() && post != null) {
            hideMask();
            updateRandomPlayVisibility();
            updateEmptyView();
            Variables.setAlbumUpdated(true);
        }
        if (post != null) {
            // album is non-null here whenever a post was removed from a list that came from it.
            album.decreasePostCount();
            postCountText.setText(AppContext.getString(R.string.album_post_count, album.getPostCount()));
        }
        boolean albumInfoChanged = false;
        // The flag is consumed before refreshing, so an edit made elsewhere triggers a single full
        // reload.
        if (Variables.isAlbumInfoUpdated()) {
            albumInfoChanged = true;
            Variables.setAlbumInfoUpdated(false);
        }
        if (albumInfoChanged) {
            constructAndPerformRequest(true, true);
        }
    }

    @Override
    public void onChange(AudioOfflineInfo audioInfo) {
        // The recount is posted through handler instead of running inside the controller's
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshOfflineCount();
            }
        });
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // A new action bar object is made on each call, each bound to this fragment.
        return new AlbumDetailActionBar(this);
    }

    private void bindViews(View view) {
        coverLayout = (ViewGroup) view.findViewById(R.id.cover_layout);
        headerImage = (PaImageView) view.findViewById(R.id.header_image);
        headerImage.setOnLoadListener(this);
        maskLayout = (ViewGroup) view.findViewById(R.id.mask);
        titleText = (TextView) view.findViewById(R.id.title);
        descText = (TextView) view.findViewById(R.id.desc);
        avatarIcon = (CircleImageView) view.findViewById(R.id.avatar_icon);
        postCountText = (TextView) view.findViewById(R.id.papa_count);
        favorCountText = (TextView) view.findViewById(R.id.favor_count);
        randomPlayLayout = (ViewGroup) view.findViewById(R.id.random_play_layout);
        randomPlayIcon = (ImageView) view.findViewById(R.id.random_play_icon);
        offlineLayout = (ViewGroup) view.findViewById(R.id.offline_layout);
        offlineHitText = (TextView) view.findViewById(R.id.offline_hit_text);
        favorLayout = (ViewGroup) view.findViewById(R.id.favor_layout);
        favorLayout.setOnClickListener(this);
        favorIcon = (ImageView) view.findViewById(R.id.favor_icon);
        favorBadgeText = (TextView) view.findViewById(R.id.count);
        operationLayout = (ViewGroup) view.findViewById(R.id.operation_layout);
        cancelEditText = (TextView) view.findViewById(R.id.cancel_edit);
        cancelEditText.setOnClickListener(this);
        // The title's top margin scales with screen width: a width of 1080 with ratio values 300
        // and 720 gives 1080 * 300 / 720 = 450. Multiplying first keeps integer division from
        // losing precision.
        if (titleText.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams titleLP = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
            titleLP.topMargin = PapaApplication.getScreenWidth() * AppContext.getInteger(R.integer.album_title_margin) / AppContext.getInteger(R.integer.album_header_width);
            titleText.setLayoutParams(titleLP);
        }

        // The empty-result text lives in the header, so it is bound here together with the other
        // header views.
        noResultView = (TextView) view.findViewById(R.id.no_result);
        // The cover is made square, with its height set to the screen width.
        coverLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
        coverLayout.requestLayout();
    }

    @Override
    protected int getHeaderLayoutResource() {
        return R.layout.layout_album_detail_header;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started before the arguments are read; the loader gets albumId through
        // getAlbumInfoCacheFilename when it loads.
        initInfoLoader();

        Bundle bundle = getArguments();
        if (bundle != null) {
            albumId = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID");
            refer = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
            channelType = bundle.getInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View v = inflater.inflate(getLayoutResource(), group, false);
        // listView is assigned before super.onCreateView, because addHeader and addFooter
        // do nothing while it is null.
        listView = (PullToRefreshListView) v.findViewById(R.id.list);
        super.onCreateView(inflater, group, bundle);
        return v;
    }

    @Override
    public void refreshView(AudioInfo audioInfo) {
        // The base view is refreshed first, then the play icon is synced to the player's state.
        super.refreshView(audioInfo);
        updateRandomPlayIcon();
    }

    @Override
    public void onRefresh() {
        constructAndPerformRequest(true, true);
    }

    @Override
    public void onResetPlayList() {
        // Guarded because this can run before the header views are bound.
        if (randomPlayIcon != null) {
            updateRandomPlayIcon();
        }
    }

    @Override
    public void onUpdate() {
        // A non-negative index marks a post removed on another screen. It is reset to -1 at once
        // so the removal is applied only once.
        int index = Variables.getAlbumPostIndex();
        if (index >= 0) {
            Variables.setAlbumPostIndex(-1);
            PostInfo remove = getAdapter().removeItem(index);
            album.decreasePostCount();
            AlbumStore.getInstance().put(album);
            postCountText.setText(AppContext.getString(R.string.album_post_count, album.getPostCount()));
            // The random order was built for the old list size, so it is dropped when this album
            // owns the play list.
            if (playListManager.isPlayingTag(albumId)) {
                playListManager.clearRandomIndices();
            }
            // If the removed post is playing, the play list is cut down to that post so playback
            // continues. Otherwise the post is simply taken out of the play list.
            if (audioPlayer.isPlayingPost(remove)) {
                playListManager.clear();
                playListManager.add(remove);
            } else {
                playListManager.removePost(remove);
            }
            // When the last post goes, the mask, play rows, edit mode and empty view are all
            // reset; otherwise the rows are redrawn.
            if (getAdapter().isEmpty()) {
                hideMask();
                updateRandomPlayVisibility();
                setEditMode(false);
                updateEmptyView();
            } else {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLoad(Bitmap bitmap, String url) {
        // Null bitmaps and repeat loads of the same URL are ignored, so the mask is built once per
        // cover.
        if (bitmap != null && !StringUtils.equals(url, lastImageUrl)) {
            applyMask(bitmap);
            lastImageUrl = url;
        }
    }

    private void applyMask(Bitmap bitmap) {
        // An unfinished mask task is cancelled so a late result from an older cover cannot
        // overwrite a newer one.
        if (maskTask != null && maskTask.getStatus() != AsyncTask.Status.FINISHED) {
            maskTask.cancel(true);
            maskTask = null;
        }
        maskTask = new FullMaskTask(maskLayout, true) {
            @Override
            protected void applyBackground(Bitmap bitmap) {
                super.applyBackground(bitmap);
                showMask();
            }

            // onPostExecute routes the result through the overridden applyBackground, which then
            // fades the mask in.
            @Override
            protected void onPostExecute(Bitmap result) {
                applyBackground(result);
            }
        };
        maskTask.originalExecute(bitmap);
    }

    /**
     * A 250 ms fade-in; the view is made visible before the animation so it can be seen.
     */
    private void showMask() {
        if (maskLayout.getVisibility() != View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_in);
            animation.setDuration(250L);
            maskLayout.setVisibility(View.VISIBLE);
            maskLayout.startAnimation(animation);
        }
    }

    private void hideMask() {
        if (maskLayout.getVisibility() == View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.fade_out);
            animation.setDuration(250L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the mask's space in the header layout.
                    maskLayout.setVisibility(View.INVISIBLE);
                    maskLayout.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            maskLayout.startAnimation(animation);
        }
    }

    public String getAlbumId() {
        return albumId;
    }

    @Override
    protected String getCacheFilename() {
        // For albumId "42" this gives "album_detail_42.json", the file the post list request
        // writes and loadCachedResponse reads.
        return "album_detail_" + albumId + ".json";
    }
}
