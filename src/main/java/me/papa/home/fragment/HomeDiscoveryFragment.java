/*
 * Shows a paged discovery list with a banner header and lays a one-time guide mask over the home
 * screen that spotlights the list's second entry. On start the loadCachedResponse and
 * onCacheLoaded overrides fill the adapter from two JSON files in the cache directory, or fall
 * back to a network load when the cached list is not valid. constructAndPerformRequest reuses one
 * list request and one ListCallbacks. Its clearOnAdd flag decides whether a response replaces the
 * list, is written to the cache and triggers a banner reload. Each finished load re-binds the
 * guide highlight. The guide shows only while a stored preference equals 1, and a user dismissal
 * sets it to 0.
 */
package me.papa.home.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.DiscoveryAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchDiscoveryListRequest;
import me.papa.api.request.HomeBannerRequest;
import me.papa.widget.PaIconText.IconMode;
import me.papa.fragment.BasePageListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.DailyBannerInfo;
import me.papa.model.DiscoveryInfo;
import me.papa.model.DiskCache;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.TagInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.PreloadService;
import me.papa.store.FeedStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.NumberUtils;
import me.papa.utils.ProgressBindHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.PaIconText;
import me.papa.widget.image.PaImageView;
import me.papa.widget.player.AudioPlayButton;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class HomeDiscoveryFragment extends BasePageListFragment {
    /**
     * Both names resolve inside the app cache directory. The list request writes the first file
     * through getCacheFilename and the banner request writes the second; loadCachedResponse reads
     * both back.
     */
    public static final String CACHED_FILENAME = "home_discovery.json";
    public static final String CACHED_FILENAME_BANNER = "home_discovery_banner.json";

    /**
     * The key carries the version name, so the flag can differ per app version; onCreate falls
     * back to the plain "showFeed" key when this one yields an empty value.
     */
    private static final String showFeedConfigKey = "showFeed_" + Utils.getVersionName();

    /**
     * Shared by every instance. onResume consumes it, resetting it to false and starting a
     * clearing list load.
     */
    private static boolean needRefresh = false;

    private ViewGroup discoveryMask;

    private ViewGroup highlightLayout;

    private PaImageView highlightImage;

    public ImageView highlightBorder;

    private AudioPlayButton audioPlayButton;

    private PaIconText highlightSubtitle;

    private ImageView guideImage;

    private ImageView okButton;

    private DiscoveryAdapter discoveryAdapter;

    private FetchDiscoveryListRequest listRequest;

    private HomeDiscoveryFragment.ListCallbacks listCallbacks;

    private HomeBannerRequest bannerRequest;

    /**
     * Set the first time the mask is shown and never reset. dismissGuide does nothing until it is
     * set.
     */
    private boolean guideShown;

    private OnMessageCountListener messageCountListener;

    /**
     * True only when the online config value parses to exactly 1. For example "1" turns it on,
     * while "0", an empty value or a value that fails to parse (fallback -1) leave it off.
     */
    private boolean showFeedAd;

    public static boolean isNeedRefresh() {
        return needRefresh;
    }

    public static void setNeedRefresh(boolean needRefresh) {
        HomeDiscoveryFragment.needRefresh = needRefresh;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements the listener is kept; otherwise both notify methods do
        // nothing.
        if (activity instanceof OnMessageCountListener) {
            messageCountListener = (OnMessageCountListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the version-specific parameter first and the generic one second, so a
        // per-version value overrides the generic one.
        String configValue = OnlineConfigAgent.getInstance().getConfigParams(AppContext.getContext(), showFeedConfigKey);
        if(TextUtils.isEmpty(configValue)) {
            configValue = OnlineConfigAgent.getInstance().getConfigParams(AppContext.getContext(), "showFeed");
        }
        showFeedAd = NumberUtils.toInt(configValue, -1) == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_home_discovery, container, false);
        noResultView = (TextView) viewGroup.findViewById(R.id.no_result);
        pullToRefreshListView = (PullToRefreshListView) viewGroup.findViewById(R.id.list);

        //Global View
        discoveryMask = (ViewGroup) getActivity().findViewById(R.id.discovery_grid_mask);
        // The mask belongs to the activity's layout, not this fragment's. Returning true consumes
        // every touch so nothing beneath reacts, and the first press dismisses the guide and
        // records it as seen.
        discoveryMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismissGuide(true);
                }
                return true;
            }
        });

        highlightLayout = (ViewGroup) discoveryMask.findViewById(R.id.highlight_layout);
        highlightImage = (PaImageView) highlightLayout.findViewById(R.id.image);
        highlightBorder = (ImageView) highlightLayout.findViewById(R.id.border);

        audioPlayButton = (AudioPlayButton) highlightLayout.findViewById(R.id.audio_play_button);
        audioPlayButton.setButtonPaused();
        highlightSubtitle = (PaIconText) highlightLayout.findViewById(R.id.subtitle1);
        highlightSubtitle.setWhiteStyle(true);

        guideImage = (ImageView) discoveryMask.findViewById(R.id.guide);
        okButton = (ImageView) discoveryMask.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide(true);
            }
        });

        // A page created while hidden shows no guide here; setUserVisibleHint shows it once the
        // page becomes visible.
        if (getUserVisibleHint()) {
            showGuide();
        }

        // The base class runs after noResultView and pullToRefreshListView are assigned. The view
        // it returns is ignored and this fragment's own inflated layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        return viewGroup;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so refresh broadcasts reach only a resumed
        // page.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                                                                          new IntentFilter("me.papa.fragment.HomeHolderFragment.HOME_HOLDER_REFRESH_LIST"));

        // Consumes the static flag before loading, so one request to refresh causes exactly one
        // reload.
        if (isNeedRefresh()) {
            setNeedRefresh(false);
            constructAndPerformRequest(true, false);
        }
    }

    /**
     * Receives the forwarded playback progress and doubles as the seek bar listener returned
     * below.
     */
    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();

    @Override
    public BindSeekBarListener getSeekBarListener() {
        return progressBindHelper;
    }

    /**
     * The page takes the controller's progress while it is selected (HomeHolderFragment), so the
     * playing post's row follows it.
     */
    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    public void onProgress(final AudioInfo audioInfo, final int progress) {
        // Progress is handed to the handler, so the helper updates on the handler's thread rather
        // than on the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBindHelper.onProgress(audioInfo, progress);
            }
        });
    }

    @Override
    protected void notifyFetchAfterLoad() {
        if (messageCountListener != null) {
            messageCountListener.onFetch();
        }
    }

    @Override
    protected void notifyFetch() {
        if (messageCountListener != null) {
            messageCountListener.onFetch();
        }
    }

    @Override
    protected void onCacheLoaded(DiskCache cache) {
        // An invalid cache starts a clearing network load. A valid one appends its page, restores
        // the cursor and has-more flag, and redraws and binds the highlight just as a network
        // success would, without the clearItem step.
        if (!isCacheValid(cache)) {
            constructAndPerformRequest(true, false);
        } else {
            BaseListResponse<DiscoveryInfo> response = (BaseListResponse<DiscoveryInfo>) cache.getResponse();
            List<DiscoveryInfo> list = response.getLooseListResponse().getList();
            getDiscoveryAdapter().addItem(list);
            setNextCursorId(response.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(response.getLooseListResponse().getHasMore());
            getDiscoveryAdapter().notifyDataSetChanged();
            notifyFetch();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }
            bindHighlight();
        }
    }

    @Override
    protected BaseListResponse<DiscoveryInfo> loadCachedResponse() {
        // A detached fragment loads nothing and returns null. Banners are read whether or not the
        // list file exists; the method returns null when there is no list file.
        if (getActivity() != null) {
            File cache = new File(AppContext.getContext().getCacheDir(), getCacheFilename());

            File bannerCache = new File(AppContext.getContext().getCacheDir(), CACHED_FILENAME_BANNER);

            if (bannerCache != null && bannerCache.exists()) {
                BaseListResponse<DailyBannerInfo> bannerBaseListResponse = DailyBannerInfo.loadSerializedList(bannerCache, "banners");

                // Banners are set only when the file yields a non-empty list, so an empty or
                // unreadable file leaves the adapter's banners as they were.
                if (bannerBaseListResponse != null && bannerBaseListResponse.getLooseListResponse() != null &&
                        !CollectionUtils.isEmpty(bannerBaseListResponse.getLooseListResponse().getList())) {

                    final List<DailyBannerInfo> banners = bannerBaseListResponse.getLooseListResponse().getList();

                    // The adapter is updated through the handler, not from the thread that runs
                    // this load.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getDiscoveryAdapter().setBanners(banners);
                        }
                    });
                }
            }
            if (cache != null && cache.exists()) {
                return DiscoveryInfo.loadSerializedList(cache, getSimpleName());
            }

        }
        return null;
    }

    @Override
    protected void constructAndPerformRequest(boolean isClearOnAdd, boolean isForceRefresh) {
        // The guards are checked in order: a detached fragment only logs, no connection shows a
        // toast and resets the pull view, and a load already in flight is skipped.
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
        } else if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
        } else {

            // The callbacks and the request are each created once and reused. Every call sets
            // clearOnAdd on both, so a stale value from the previous load cannot carry over.
            if (listCallbacks == null) {
                listCallbacks = newListCallbacks();
            }

            if (listRequest == null) {
                listRequest = createListRequest(listCallbacks);
            }
            listRequest.setClearOnAdd(isClearOnAdd);
            // Only clearing loads are cached. A pull refresh (true) writes the first page to the
            // cache file and reloads banners; a load-more (false) appends, skips the cache and
            // logs a "loadmore" event.
            listRequest.setNeedCache(isClearOnAdd);
            listCallbacks.setClearOnAdd(isClearOnAdd);

            if (isClearOnAdd) {
                loadBanner();
            } else {
                AnalyticsManager.getAnalyticsLogger().logOnOperation(this,
                                                                     "loadmore");
            }

            // A forced refresh passes a "refresh" argument to perform; any other load calls it
            // with none.
            if (isForceRefresh) {
                listRequest.perform("refresh");
            } else {
                listRequest.perform();
            }
        }
    }

    @Override
    protected void createPreviewList(int viewType, int visibleItem, PostInfo postInfo) {
        // Only post-type entries that carry a post go into the preview list. Each post's list
        // index is its position in the preview list, not in the adapter. With adapter entries
        // [album, post, tag, post], the two posts get indexes 0 and 1.
        List<DiscoveryInfo> discoveryInfoList = getDiscoveryAdapter().getList();
        if (!CollectionUtils.isEmpty(discoveryInfoList)) {
            PostList previewList = new PostList();
            for (int i = 0; i < discoveryInfoList.size(); i++) {
                DiscoveryInfo discoveryInfo = discoveryInfoList.get(i);
                if (StringUtils.equals(discoveryInfo.getType(), DiscoveryInfo.DiscoveryType.Post.getValue())
                        && discoveryInfo.getPost() != null) {
                    PostInfo indexPostInfo = discoveryInfo.getPost();

                    indexPostInfo.setListIndex(previewList.size());
                    // visibleItem is compared with the adapter position i. The matching post takes
                    // the from value of the post that was passed in.
                    if (visibleItem == i && postInfo != null) {
                        indexPostInfo.setFrom(postInfo.getFrom());
                    }

                    previewList.add(indexPostInfo);

                }

            }
            previewListManager.setPid(getSimpleName());
            previewListManager.setPreviewList(previewList);

        }
    }

    @Override
    protected boolean supportsAutoPlay() {
        return true;
    }

    @Override
    protected void fillPreviewPlayList() {
        // The play list is filled from the preview list built above, then saved through the
        // preload service.
        playListManager.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    @Override
    protected void onListEmpty() {
        // The empty view appears only when the adapter has no rows at all.
        if (getDiscoveryAdapter().getRowCount() <= 0) {
            showEmptyView();
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getDiscoveryAdapter();
    }

    /**
     * Created lazily with the current activity. The ad flag is pushed on every call, so the
     * adapter always carries the value read in onCreate.
     */
    protected DiscoveryAdapter getDiscoveryAdapter() {
        if (discoveryAdapter == null) {
            discoveryAdapter = new DiscoveryAdapter(getActivity(), this);
        }
        discoveryAdapter.setShowFeedAd(showFeedAd);
        return discoveryAdapter;
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    /**
     * Built once and reused for every clearing load, and its responses are always cached to the
     * banner file.
     */
    private void loadBanner() {
        if (bannerRequest == null) {
            bannerRequest = new HomeBannerRequest(this, getLoaderManager(), R.id.request_id_discovery_banner,
                                                  new AbstractStreamingApiCallbacks<BaseListResponse<DailyBannerInfo>>() {
                                                      @Override
                                                      protected void onSuccess2(BaseListResponse<DailyBannerInfo> response) {
                                                          List<DailyBannerInfo> list = response.getLooseListResponse().getList();
                                                          // Banners are replaced when either the current or
                                                          // the new list is non-empty. An empty response
                                                          // therefore clears banners already shown, while
                                                          // empty replacing empty skips the redraw.
                                                          if (!CollectionUtils.isEmpty(getDiscoveryAdapter().getBanners()) ||
                                                                  !CollectionUtils.isEmpty(list)) {
                                                              getDiscoveryAdapter().setBanners(list);
                                                              getDiscoveryAdapter().notifyDataSetChanged();
                                                          }
                                                      }
                                                  }) {

                // Resolved lazily on first use, then the same File is returned for later calls.
                private File cacheFile;

                @Override
                public File cacheResponseFile() {
                    if (cacheFile == null) {
                        cacheFile = new File(getContext().getCacheDir(), CACHED_FILENAME_BANNER);
                    }
                    return cacheFile;
                }

                @Override
                public boolean isNeedCache() {
                    return true;
                }
            };
        }
        bannerRequest.perform();

    }

    /**
     * The flag is set from outside before each perform. onRequestStart and onRequestFinished both
     * call toggleLoading, so they must run as a pair to leave isLoading as it was before the load.
     */
    private class ListCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> {

        private boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        protected void onSuccess2(BaseListResponse<DiscoveryInfo> response) {

            // Clearing before adding makes a refresh replace the list. The flag is reset below, so
            // a later response without a fresh setting appends.
            if (clearOnAdd) {
                getDiscoveryAdapter().clearItem();
            }

            // A response without content ends paging: the cursor becomes null and load-more turns
            // off.
            if (hasResponse(response)) {
                List<DiscoveryInfo> list = response.getLooseListResponse().getList();
                getDiscoveryAdapter().addItem(list);
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());

            } else {
                setNextCursorId(null);
                setNeedLoadMore(false);
            }

            clearOnAdd = false;
            afterListLoaded();
            getDiscoveryAdapter().notifyDataSetChanged();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            notifyFetchAfterLoad();

            // Re-bound after every load so the guide spotlights whatever is now the second entry.
            bindHighlight();

        }

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<DiscoveryInfo>> response) {
            // Errors only show the server message; items, cursor and the clearOnAdd flag are left
            // unchanged.
            ResponseMessage.show(response);
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            // Also ends the pull-to-refresh animation, for success and error alike.
            pullToRefreshListView.onRefreshComplete();
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

    private HomeDiscoveryFragment.ListCallbacks newListCallbacks() {
        return new HomeDiscoveryFragment.ListCallbacks();
    }

    /**
     * The anonymous subclass caches to the file named by getCacheFilename, the same file
     * loadCachedResponse reads, so a fresh first page becomes the next start's cache.
     */
    private FetchDiscoveryListRequest createListRequest(HomeDiscoveryFragment.ListCallbacks listCallbacks) {
        return new FetchDiscoveryListRequest(this,
                                             getLoaderManager(),
                                             requestId,
                                             listCallbacks) {
            private File cacheFile;

            @Override
            public File cacheResponseFile() {
                if (cacheFile == null) {
                    cacheFile = new File(getContext().getCacheDir(), HomeDiscoveryFragment.this.getCacheFilename());
                }

                return cacheFile;
            }
        };
    }

    /**
     * A broadcast is ignored unless this page is both resumed and the visible one in the pager.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResumed() || !getUserVisibleHint()) {
                return;
            }

            listRefreshing();
        }
    };

    /**
     * Works only while the mask is visible and the list has at least two entries. The second entry
     * is handled as a post, an album or a tag, tried in that order. Its own image URL wins over
     * the post's or album's small image; tags have no fallback. Every branch dismisses and records
     * the guide before acting on a click.
     */
    private void bindHighlight() {
        if (discoveryMask != null && discoveryMask.getVisibility() == View.VISIBLE) {
            List<DiscoveryInfo> infoList = getDiscoveryAdapter().getList();
            if (infoList == null || infoList.size() < 2) {
                return;
            }
            // The guide highlights the second entry of the list
            final DiscoveryInfo info = infoList.get(1);

            final PostInfo post = info.getPost();
            final AlbumInfo album = info.getAlbum();
            final TagInfo tag = info.getTag();

            String imageUrl = info.getImageUrl();

            if (post != null) {
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = post.getImageSmall();
                }

                // A count of 0 or less hides the subtitle. For example a post played 12 times
                // shows "12" with the play-count icon.
                int count = post.getPlayedCount();
                if (count > 0) {
                    highlightSubtitle.setVisibility(View.VISIBLE);
                    highlightSubtitle.setText(String.valueOf(count));
                    highlightSubtitle.setIcon(IconMode.PLAY_COUNT.getValue(), false);
                } else {
                    highlightSubtitle.setVisibility(View.GONE);
                }

                audioPlayButton.setVisibility(View.VISIBLE);
                audioPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissGuide(true);
                        // This looks up the first view with this id under contentView, not the
                        // highlight's own button. That button is handed to the player controller
                        // and then updated for the post's audio.
                        AudioPlayButton playButton = (AudioPlayButton) contentView.findViewById(R.id.audio_play_button);
                        playerController.updatePlayButton(playButton);

                        AudioInfo audioInfo = post.getAudio();
                        playButton.updateUI(audioInfo);

                        post.setFrom("V2");
                        getAudioClickListener().onClick(audioInfo, post, true);


                    }
                });

                highlightImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissGuide(true);

                        if (!TextUtils.isEmpty(info.getTitle())) {
                            // The regex drops every whitespace character, so a title such as "Top
                            // Picks" becomes the refer value "TopPicks".
                            setRefer(info.getTitle().replaceAll("\\s*", ""));
                        }

                        // The feed entry is looked up by the post in the shared store and opened
                        // with fixed arguments 1, 0 and false.
                        FeedInfo feedInfo = FeedStore.getInstance().get(post);
                        getFeedLinkClickListener().onClick(feedInfo, 1, 0, false);
                    }
                });


                // Posts show no frame. The album and tag branches set their own cover drawable and
                // make the border visible.
                highlightBorder.setVisibility(View.GONE);

            } else if (album != null) {
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = album.getImageSmall();
                }

                int count = album.getLikesCount();
                if (count > 0) {
                    highlightSubtitle.setVisibility(View.VISIBLE);
                    highlightSubtitle.setText(String.valueOf(count));
                    highlightSubtitle.setIcon(IconMode.FAVOR_COUNT.getValue(), false);
                } else {
                    highlightSubtitle.setVisibility(View.GONE);
                }

                audioPlayButton.setVisibility(View.GONE);


                highlightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissGuide(true);

                            getAlbumLinkClickListener().onClick(album, 1);

                    }
                });

                highlightBorder.setImageResource(R.drawable.discovery_album_cover);
                highlightBorder.setVisibility(View.VISIBLE);
            } else if (tag != null) {
                // Tags show their count with the post-count icon and hide the play button, the
                // same as albums.
                int count = tag.getCount();
                if (count > 0) {
                    highlightSubtitle.setVisibility(View.VISIBLE);
                    highlightSubtitle.setText(String.valueOf(count));
                    highlightSubtitle.setIcon(IconMode.POST_COUNT.getValue(), false);
                } else {
                    highlightSubtitle.setVisibility(View.GONE);
                }

                audioPlayButton.setVisibility(View.GONE);


                highlightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissGuide(true);

                        getChannelLinkClickListener().onClick(tag, -1);

                    }
                });

                highlightBorder.setImageResource(R.drawable.discovery_channel_cover);
                highlightBorder.setVisibility(View.VISIBLE);
            }

            // An empty URL leaves whatever image the view already holds.
            if (!TextUtils.isEmpty(imageUrl)) {
                highlightImage.setUrl(imageUrl);
            }
        }

    }

    /**
     * Aligns the spotlight with the list's second cell. headerImageHeight scales the screen width
     * by the header's integer height-to-width ratio. The cell width is half of the screen width
     * less two middle margins and one label margin. For example, a 1080 px screen with 24 and 16
     * px margins gives (1080 - 48 - 16) / 2 = 508, and an 8 px label margin makes the height 500.
     */
    private void layoutHighlight() {
        int actionbarHeight = ViewUtils.getActionbarHeight();
        int headerImageHeight =
                PapaApplication.getScreenWidth() * AppContext.getInteger(R.integer.default_header_image_height) /
                        AppContext.getInteger(R.integer.default_header_image_width);

        int normalMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
        int normalMiddleMargin = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        int labelMargin = ViewUtils.getDimenPx(R.dimen.label_margin);
        int imageWidth = PapaApplication.getScreenWidth() - ViewUtils.getDimenPx(R.dimen.normal_middle_margin) * 2 -
                ViewUtils.getDimenPx(R.dimen.normal_label_margin);
        imageWidth /= 2;
        int imageHeight = imageWidth - labelMargin;

        if (guideImage.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) guideImage.getLayoutParams();
            // The guide image is placed half a cell above the bottom of the header, then moved
            // down by two middle margins.
            marginLayoutParams.topMargin =
                    actionbarHeight + headerImageHeight - imageHeight / 2 + 2 * normalMiddleMargin;
            guideImage.setLayoutParams(marginLayoutParams);
        }

        if (highlightLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) highlightLayout.getLayoutParams();
            // The highlight starts one normal margin below the header and takes the computed cell
            // size.
            marginLayoutParams.topMargin = actionbarHeight + headerImageHeight + normalMargin;
            marginLayoutParams.height = imageHeight;
            marginLayoutParams.width = imageWidth;

            highlightLayout.setLayoutParams(marginLayoutParams);
        }
    }

    /**
     * It first hides any current mask without recording it. It then shows the mask only while the
     * preference equals 1, and the layout is computed just on the first show.
     */
    private void showGuide() {
        dismissGuide(false);
        Preferences preferences = Preferences.getInstance();
        if (preferences.getGuideHomeDiscovery() == 1 && discoveryMask != null) {
            discoveryMask.setVisibility(View.VISIBLE);

            if (!guideShown) {
                guideShown = true;
                layoutHighlight();
            }
        }
    }

    /**
     * The guide's mask lies over the whole home screen, so it shows only with this page: the
     * pager's other pages and the self tab hide it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (discoveryMask != null) {
            if (isVisibleToUser) {
                showGuide();
            } else {
                dismissGuide(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the activity-level mask without recording it as seen, so it does not outlive this
        // page's view.
        dismissGuide(false);
    }

    /**
     * Only a user action passes true. The preference is lowered from 1 to 0 only then, so hiding
     * the mask while paging away lets the guide return later.
     */
    private void dismissGuide(boolean writeGuide) {
        if (guideShown) {
            Preferences preferences = Preferences.getInstance();
            int guide = preferences.getGuideHomeDiscovery();
            if (guide == 1 && writeGuide) {
                preferences.saveGuideHomeDiscovery(0);
            }

            discoveryMask.setVisibility(View.GONE);
        }
    }

}
