/*
 * Base for the app's paged feed screens: it shows pages of FeedInfo rows in a pull-to-refresh
 * list, reading a cached first page from disk through a loader and then paging from the server
 * through one reused FeedRequest. The lifecycle drives it: onCreate sets up the cache loader and
 * the play-list callbacks, onCreateView wires the list, and onPreInit, run at once or deferred
 * until the page becomes visible, starts the first load. Server pages flow into
 * StreamingRequestCallbacks, which fill the shared adapter, record the next cursor and the
 * has-more flag, and flip the loading flag that guards each request started by
 * constructAndPerformRequest. Most steps are overridable hooks chained through several alias
 * names.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.GridFeedAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.controller.PreviewController;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.home.fragment.TimelineFragment;
import me.papa.http.ResponseMessage;
import me.papa.imagecache.PapaImageCache;
import me.papa.listener.InternalScrollListener;
import me.papa.listener.PreviewPlayCallBacks;
import me.papa.listener.SingleAudioClickListener;
import me.papa.listener.XiamiPlayClickListener;
import me.papa.loader.DiskCacheLoader;
import me.papa.model.AudioInfo;
import me.papa.model.DiskCache;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.FeedListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.task.XiamiSongTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;
import me.papa.widget.pulltorefresh.extras.SoundPullEventListener;

/**
 * Implements InternalScrollListener itself, so when shouldBindScrollListener allows it the list's
 * scroll events come back to its own empty onScroll, onIdle, onFling and beforeScroll hooks, which
 * screens may override.
 */
public abstract class BaseListFragment extends BaseFragment implements InternalScrollListener {

    /**
     * The list most steps here work on; it stays null until syncViews picks it from whichever
     * alias the screen set, so most methods check it first.
     */
    public PullToRefreshListView pullToRefreshListView;

    /**
     * Default page size, the starting value of itemCountPerPage.
     */
    public static final int DEFAULT_REQUEST_COUNT = 20;

    /**
     * True between onRequestStart and onRequestFinished, since each of them flips it through
     * toggleLoading; while it is true, constructAndPerformRequest refuses to start another request
     * and shouldLoadMore returns false.
     */
    protected boolean loading = false;
    /**
     * Id of the disk-cache loader, generated per instance so two list screens in one activity do
     * not share a loader.
     */
    private int loaderId2 = ViewUtils.generateViewId();

    /**
     * Has-more flag from the latest page, cached or fetched; it gates paging and the load-more
     * footer.
     */
    private boolean needLoadMore;

    /**
     * Created on the first request and reused afterwards; only its clear and cache flags change
     * from call to call.
     */
    protected FeedRequest feedRequest;
    /**
     * Made once by getRequestCallbacks and handed to feedRequest when that is built; it holds the
     * clear-on-add flag for the next response.
     */
    private StreamingRequestCallbacks requestCallbacks;

    /**
     * Cursor of the next page as the last page reported it; hasMore reads it through getLastId.
     */
    private String nextCursorId;
    protected int contentViewId = ViewUtils.generateViewId();
    protected TextView emptyView;
    protected int itemCountPerPage = DEFAULT_REQUEST_COUNT;
    /**
     * Set through setRequestTimeStamp, which never stores zero.
     */
    private long requestTimeStamp;
    protected int actionbarHeight = ViewUtils.getActionbarHeight();

    /**
     * True when onCreateView held back onPreInit because the page was neither visible nor
     * preloaded; setUserVisibleHint(true) clears it and runs onPreInit once.
     */
    private boolean initPending;

    /**
     * Backing field of createAdapter; resetAdapter replaces it.
     */
    private GridFeedAdapter adapter;
    /**
     * Either this fragment or null; while it is null, the list's scroll forwarding does nothing.
     */
    private InternalScrollListener scrollListener;

    /**
     * The list screens name the list view, the empty view, the loading flag, the loader id of
     * their own requests, the root view and the shared controllers in other ways; these hold the
     * same things. listView and pullToRefreshListView are the one list, and noResultView and
     * emptyView the one empty view: syncViews fills whichever the screen left empty. isLoading
     * follows loading (toggleLoading sets both). contentView is the fragment's root view, set in
     * onViewCreated.
     */
    protected PullToRefreshListView listView;
    protected TextView noResultView;
    protected boolean isLoading = false;

    /**
     * The list (pullRefreshListView, refreshListView), the empty view (noResultTextView,
     * listEmptyView) and the loading flag (requestInFlight) as some screens name them, with the
     * steps handleLoadedCache (after onCacheLoaded), readCachedResponse (after
     * loadCachedResponse) and attachRefreshListener (the refresh listener).
     */
    protected PullToRefreshListView pullRefreshListView;
    protected TextView noResultTextView;
    protected PullToRefreshListView refreshListView;
    protected TextView listEmptyView;
    protected boolean requestInFlight = false;
    /**
     * The kind of list a screen shows, as the screen sets it in onCreate.
     */
    protected int listType;
    protected int requestId = ViewUtils.generateViewId();
    protected View contentView;
    /**
     * These aliases copy the inherited controller references when the object is built, so each
     * names the same object that playListController, previewController or mediaController held at
     * that moment; a later change to the inherited field does not reach them.
     */
    protected PlayListController playListManager = playListController;
    protected PreviewController previewListManager = previewController;
    protected PreviewController previewManager = previewController;
    protected PreviewController previewListHolder = previewController;
    protected PreviewController currentPlayList = previewController;
    protected MediaController audioPlayer = mediaController;
    protected MediaController playerController = mediaController;
    protected MediaController player = mediaController;
    protected PlayListController playList = playListController;
    protected PlayListController playListHolder = playListController;
    protected PreviewController previewPlayList = previewController;
    /**
     * The FeedStore singleton, fetched once at construction.
     */
    protected FeedStore postStore = FeedStore.getInstance();

    /**
     * Scrolls to the top on the action-bar-click broadcast that onResume registers; the
     * resumed-and-visible check keeps pager pages that are off screen from jumping.
     */
    private BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed() && getUserVisibleHint()) {
                scrollToTop();
            }
        }
    };

    /**
     * Runs from onCreate; scrollListener stays null unless the screen opts in.
     */
    private void bindScrollListener() {
        if (shouldBindScrollListener()) {
            scrollListener = this;
        }
    }

    /**
     * Registers play-list callbacks under getSimpleName(), the same key onDestroy removes them by;
     * screens that do not create a play list register nothing.
     */
    private void registerPlayCallbacks() {
        if (isNeedCreatePlayList()) {
            PreviewPlayCallBacks previewPlayCallBacks = new PreviewPlayCallBacks() {

                // Fills the play list from the preview list through the mediaControllerReset
                // chain, then reports whether the controller now holds a play list.
                @Override
                public boolean addPlayList(int from, int position) {
                    BaseListFragment.this.mediaControllerReset();
                    return playListController.hasPlayList();
                }

                // Always accepts: it builds the preview list through createPreviewList and returns
                // true.
                @Override
                public boolean addPreviewList(int from, int position, PostInfo postInfo) {
                    createPreviewList(from, position, postInfo);
                    return true;
                }
            };
            playListController.addPlayListCallBack(getSimpleName(), previewPlayCallBacks);
        }
    }

    protected boolean isCacheDisabled() {
        return false;
    }

    /**
     * Called from onCreate with no arguments, so the loader keeps its default deliver setting; it
     * does nothing while the fragment is detached.
     */
    protected void initCacheLoader() {
        if (getActivity() == null) return;
        getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, new ReadCacheCallbacks());
    }

    /**
     * Loader callbacks for the disk cache: the read runs on a background thread, and the result
     * comes back on the main thread into onCacheLoaded.
     */
    protected class ReadCacheCallbacks implements LoaderManager.LoaderCallbacks<DiskCache> {
        @Override
        public Loader<DiskCache> onCreateLoader(int id, Bundle args) {
            // The background read goes through getListResponse; a null response yields a null
            // DiskCache, which onCacheResult treats as no cache.
            DiskCacheLoader loader = new DiskCacheLoader(getActivity()) {
                @Override
                public DiskCache loadInBackground() {
                    BaseListResponse listResponse = getListResponse();
                    DiskCache diskCache = null;
                    if (listResponse != null) {
                        diskCache = new DiskCache<>();
                        diskCache.setResponse(listResponse);
                    }
                    return diskCache;
                }
            };
            // Only restartCacheLoader passes arguments, and with deliverOnly false the loader gets
            // setDeliverOnly(false); a null bundle, as from initCacheLoader, leaves the loader's
            // default in place.
            if (args != null && !args.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<DiskCache> loader, DiskCache diskCache) {
            if (getActivity() == null) return;
            // The loader is destroyed before its result is handed on, so each cache read delivers
            // once and a later restart builds a fresh loader.
            getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            onCacheLoaded(diskCache);
        }

        @Override
        public void onLoaderReset(Loader<DiskCache> loader) {

        }
    }

    /**
     * Plays the pull sound when the list enters pull-to-refresh and the release sound when it
     * resets.
     */
    protected void setupPullSound() {
        if (pullToRefreshListView != null) {
            SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>();
            soundListener.addSoundEvent(PullToRefreshBase.State.PULL_TO_REFRESH, R.raw.pull);
            soundListener.addSoundEvent(PullToRefreshBase.State.RESET, R.raw.release);
            pullToRefreshListView.setOnPullEventListener(soundListener);
        }
    }

    /**
     * Flips the flag rather than setting it, so it depends on onRequestStart and onRequestFinished
     * coming in pairs; after each flip the two alias flags are copied from it.
     */
    public void toggleLoading() {
        if (loading) {
            loading = false;
        } else {
            loading = true;
        }
        isLoading = loading;
        requestInFlight = loading;
    }

    /**
     * Fills the play list from the preview list that createPreviewList built, through the hook
     * the screen overrides.
     */
    protected void mediaControllerReset() {
        fillPlayList();
    }

    /**
     * fillPlayList, fillPreviewPlayList, savePreviewPlaylist and savePlaylist each only call the
     * next one, so a screen may override whichever name it uses; the chain ends in
     * playListController.fillWithPreviewList.
     */
    protected void fillPlayList() {
        fillPreviewPlayList();
    }

    protected void fillPreviewPlayList() {
        savePreviewPlaylist();
    }

    protected void savePreviewPlaylist() {
        savePlaylist();
    }

    protected void savePlaylist() {
        playListController.fillWithPreviewList();
    }

    /**
     * Whether the screen plays on from its list by itself; only read by the screens that set it.
     */
    protected boolean supportsAutoPlay() {
        return false;
    }

    /**
     * Told when the first page came from the cache (notifyFetch) or from the server
     * (notifyFetchAfterLoad); the screens that pass counts on override them.
     */
    protected void notifyFetch() {
    }

    protected void notifyFetchAfterLoad() {
    }

    protected void notifyFetchRequested() {
    }

    /**
     * notifyFetchComplete and notifyFetchListener forward to notifyFetchCompleted and notifyFetch,
     * so either name of each pair reaches the same hook.
     */
    protected void notifyFetchComplete() {
        notifyFetchCompleted();
    }

    protected void notifyFetchListener() {
        notifyFetch();
    }

    protected void notifyFetchCompleted() {
    }

    /**
     * Builds the preview list a play starts from; screens that keep their own order override it.
     */
    protected void updatePostPreviewList(int from, int position) {
    }

    /**
     * Every preview list built here goes through updatePostPreviewList, with the source and the
     * list position.
     */
    @Override
    protected void createPreviewList(int from, int position, PostInfo postInfo) {
        updatePostPreviewList(from, position);
    }

    /**
     * Told by a holding pager before its page scrolls.
     */
    public void beforeScroll(boolean tabsPagerShowed, int scrollY) {
    }

    /**
     * After a page was added: the empty view shows when the adapter has nothing, through
     * onListEmpty.
     */
    protected void afterListLoaded() {
        if (getAdapter().isEmpty()) {
            onListEmpty();
        } else if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void onLoadComplete() {
        afterListLoaded();
    }

    protected void onListEmpty() {
        showEmptyView();
    }

    /**
     * Takes its text from the getEmptyTextResId chain before showing the view, so a screen's
     * override of any name in that chain is used.
     */
    protected void showEmptyView() {
        if (emptyView != null) {
            emptyView.setText(getEmptyTextResId());
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    protected boolean canLoadMore() {
        return isLoadMoreEnabled();
    }

    protected boolean isLoadMoreEnabled() {
        return true;
    }

    /**
     * Loads the list again from the first page.
     */
    protected void performRefresh() {
        // With clear set to true, the next response replaces the adapter's rows instead of adding
        // to them.
        constructAndPerformRequest(true, false);
    }

    protected void reloadData() {
        performRefresh();
    }

    /**
     * Loads the list from the start: the cache first when it is enabled, then the server.
     */
    protected void loadData() {
        loadInitial();
    }

    /**
     * Loads the first page (true) or the next one (false).
     */
    protected void loadData(boolean refresh) {
        constructAndPerformRequest(refresh, false);
    }

    /**
     * Runs at most once per onCreateView, when the page is visible or preloaded. loadIfEmpty comes
     * first, so the first request starts before views and listeners are set up, and only when the
     * adapter is empty, which keeps a rebuilt view from fetching again.
     */
    @Override
    protected void onPreInit() {
        loadIfEmpty();
        initViews();
        initExtras();
        setupRefresh();
        initRefreshListener();
        setupLastItemListener();
        bindItemClickListener();
    }

    /**
     * Sets the list's item click listener, for screens whose rows open something.
     */
    protected void bindItemClickListener() {
        setupListListeners();
    }

    /**
     * Sets the click listener, then the long-click listener; both default to doing nothing.
     */
    protected void setupListListeners() {
        setupItemClickListener();
        setupItemLongClickListener();
    }

    /**
     * Sets the list's item click listener; called from setupListListeners.
     */
    protected void setupItemClickListener() {
    }

    /**
     * Sets the list's item long-click listener; called after setupItemClickListener.
     */
    protected void setupItemLongClickListener() {
    }

    /**
     * Reloads the first page when the user comes back to a screen whose data went stale.
     */
    protected void handleBack() {
        performRefresh();
    }

    /**
     * Forwards the list's scroll events to scrollListener, which stays null unless
     * shouldBindScrollListener opted in: idle goes to onIdle, a touch scroll to beforeScroll with
     * the first visible position, and a fling to onFling.
     */
    protected void setupScrollListener() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    if (scrollListener != null) {
                        scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            if (scrollListener != null) {
                                scrollListener.onIdle();
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            if (scrollListener != null) {
                                scrollListener.beforeScroll(view.getFirstVisiblePosition());
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            if (scrollListener != null) {
                                scrollListener.onFling();
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }
    }

    /**
     * When the last row shows, the next page loads only if paging is allowed, no request is
     * running and the last page reported more.
     */
    protected void setupLastItemListener() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                @Override
                public void onLastItemVisible() {
                    if (canLoadMore() && shouldLoadMore()) {
                        loadMore();
                    }
                }
            });
        }
    }

    /**
     * The footer starts hidden; onCreateView calls updateLoadMoreView right after this to set its
     * real state.
     */
    protected void setupAdapter() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setAdapter(getAdapter());
            pullToRefreshListView.showLoadMoreView(false);
            if (needRefreshOnSizeChanged()) {
                pullToRefreshListView.setNeedRefreshOnSizeChanged(true);
            }
        }
    }

    protected void onCacheApplied() {
        onDataReady();
    }

    /**
     * The first page is on its way and nothing is shown yet: the loading footer shows.
     */
    protected void prepareFirstLoad() {
        updateLoadMoreView();
    }

    protected void showLoadingProgress() {
        prepareFirstLoad();
    }

    /**
     * Hides the loading footer, for a list that has no more pages.
     */
    protected void hideLoadMore() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.showLoadMoreView(false);
        }
    }

    /**
     * Whether the list loads its pages when it first shows.
     */
    protected boolean isLoadingEnabled() {
        return true;
    }

    protected void onCacheMissing() {
        prepareFirstLoad();
    }

    /**
     * Told once a page (from the cache or the server) is in the adapter.
     */
    protected void onDataReady() {
    }

    /**
     * Told after a row was taken out of the list.
     */
    protected void onListItemRemoved() {
    }

    protected int getLoaderId() {
        return loaderId2;
    }

    /**
     * restartLoader discards any loader under this id and creates a new one through
     * ReadCacheCallbacks, with deliverOnly false. Unlike initCacheLoader there is no activity
     * check here; loadInitial checks before calling.
     */
    protected void restartCacheLoader() {
        Bundle args = new Bundle();
        args.putBoolean("deliverOnly", false);
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), args, new ReadCacheCallbacks());
    }

    protected boolean needRefreshOnSizeChanged() {
        return false;
    }

    protected boolean shouldLoadMore() {
        // Example: with loading false and needLoadMore true the result is true; a running request,
        // or a last page without more, gives false.
        return (!loading && isNeedLoadMore()) ? true : false;
    }

    protected void loadMore() {
        // With clear set to false, the rows of the response are added after the current ones.
        constructAndPerformRequest(false, true);
    }

    protected void clearCacheFiles() {
        // Removes two fixed file names from the app cache directory, whatever this screen's
        // getCacheFilename returns.
        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "timeline_v4.json");
        FileUtils.deleteFile(AppContext.getContext().getCacheDir().getPath() + File.separator + "profile_timeline.json");
    }

    protected void onInflateHeader(LayoutInflater inflater) {
        addHeader(inflater);
    }

    protected void onInflateFooter(LayoutInflater inflater) {
        addFooter(inflater);
    }

    /**
     * The names the list screens give the header and footer steps of onCreateView.
     */
    protected void addHeader(LayoutInflater inflater) {
        if (hasHeaderView()) {
            addDetailHeader(inflater);
        }
    }

    protected void addFooter(LayoutInflater inflater) {
    }

    protected boolean hasHeaderView() {
        return false;
    }

    protected boolean hasFooter() {
        return false;
    }

    /**
     * Adds the header of getHeaderLayoutResource above the list, not selectable.
     */
    protected void addDetailHeader(LayoutInflater inflater) {
        // Skipped when no header layout is given (0); the header is added with no data and is not
        // selectable.
        if (pullToRefreshListView != null && getHeaderLayoutResource() != 0) {
            pullToRefreshListView.addHeaderView(inflater.inflate(getHeaderLayoutResource(), null), null, false);
        }
    }

    protected int getHeaderLayoutResource() {
        return 0;
    }

    /**
     * An invalid cache, meaning null, no list or an empty list, falls back to a server request
     * that replaces the rows. A valid one fills the adapter as a server page would: rows, cursor
     * and has-more flag, then onCacheApplied and the footer. Example: a cached page of 20 items
     * with hasMore true leaves 20 rows and the footer showing.
     */
    protected void onCacheResult(DiskCache result) {
        if (!isCacheValid(result)) {
            isCacheDisabled();
            constructAndPerformRequest(true, false);
        } else {
            List<FeedInfo> feedInfos = result.getResponse().getLooseListResponse().getList();
            getAdapter().addItem(feedInfos);
            setNextCursorId(result.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(result.getResponse().getLooseListResponse().getHasMore());
            getAdapter().notifyDataSetChanged();
            onCacheApplied();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }
        }
    }

    @Override
    protected void playAudio(PostInfo post, AudioInfo audioInfo) {
        int from = FromType.FROM_PLAYLIST.getValue();
        if (getArguments() != null && getArguments().containsKey("me.papa.fragment.ARGUMENT_EXTRA_FROM")) {
            from = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_FROM");
        }
        createPreviewList(from, post.getListIndex(), post);
        super.playAudio(post, audioInfo);
    }

    public void allowScrollingWhileRefreshing(boolean allow) {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.setScrollingWhileRefreshingEnabled(allow);
        }
    }

    /**
     * Keeps only results of type BaseListResponse; any other object from loadCachedResponse counts
     * as no cache.
     */
    protected <T> BaseListResponse<?> getListResponse() {
        Object cached = loadCachedResponse();
        return cached instanceof BaseListResponse ? (BaseListResponse<?>) cached : null;
    }

    /**
     * The cached first page, read on the loader's background thread; null when there is none.
     * Screens return it in the form they keep it; the disk-cache flow here takes a
     * BaseListResponse.
     */
    protected Object loadCachedResponse() {
        return readCachedResponse();
    }

    protected <T> BaseListResponse<?> readCachedResponse() {
        return getCachedResponse();
    }

    /**
     * By default there is no cached page, so unless a screen overrides one of these steps the
     * cache path falls back to the server.
     */
    protected BaseListResponse<?> getCachedResponse() {
        return null;
    }

    /**
     * The cache as read, handed on to onDiskCacheLoaded and from there to onCacheResult; screens
     * override the step they name.
     */
    protected void onCacheLoaded(DiskCache cache) {
        handleLoadedCache(cache);
    }

    /**
     * Wraps the cache as a DiskCacheResult. Because result is declared as DiskCacheResult, the
     * call below picks the DiskCacheResult overload of onCacheLoaded even when result is null, so
     * it does not loop back into the DiskCache overload.
     */
    protected void onDiskCacheLoaded(DiskCache cache) {
        DiskCacheResult result = null;
        if (cache != null) {
            result = new DiskCacheResult();
            result.setBaseListResponse(cache.getResponse());
            if (cache.getResponse() != null) {
                result.setLooseListResponse(cache.getResponse().getLooseListResponse());
            }
        }
        onCacheLoaded(result);
    }

    /**
     * The cache in the form some screens read it; by default it goes to onCacheResult.
     */
    protected void onCacheLoaded(DiskCacheResult result) {
        // Unwraps back to a DiskCache that holds only the response; a null result reaches
        // onCacheResult as null and so counts as invalid.
        DiskCache cache = null;
        if (result != null) {
            cache = new DiskCache();
            cache.setResponse(result.getBaseListResponse());
        }
        onCacheResult(cache);
    }

    /**
     * The same test as isCacheValid, on the DiskCacheResult form: the response must hold a
     * non-empty list.
     */
    protected boolean isValidCache(DiskCacheResult result) {
        return result != null && hasResponse(result.getBaseListResponse());
    }

    /**
     * Whether the first load reads the disk cache: by default, when there is a cache file name.
     */
    protected boolean isCacheEnabled() {
        return !TextUtils.isEmpty(getCacheFilename());
    }

    /**
     * Valid only with a response whose loose list holds at least one item; an empty cached page
     * counts as no cache.
     */
    protected boolean isCacheValid(DiskCache diskCache) {
        return (diskCache != null && diskCache.getResponse() != null
                && diskCache.getResponse().getLooseListResponse() != null && !CollectionUtils.isEmpty(diskCache.getResponse()
                .getLooseListResponse().getList()));
    }

    @Override
    protected boolean needPlaylistCallback() {
        return true;
    }

    @Override
    public void beforeScroll(int first) {

    }

    protected int getEmptyTextResId() {
        return getEmptyTextResource();
    }

    protected int getEmptyTextResource() {
        return getEmptyMessageResId();
    }

    /**
     * The string shown when the list is empty.
     */
    protected int getEmptyMessageResId() {
        return R.string.no_result;
    }

    /**
     * Passes the clear flag on to the one-argument form, which is the one screens override.
     */
    protected void constructAndPerformRequest(boolean clear, boolean needCache) {
        constructAndPerformRequest(clear);
    }

    /**
     * The one-argument form that some screens override; the two-argument form comes here.
     */
    protected void constructAndPerformRequest(boolean clear) {
        // The checks run in this order: an attached activity, then a network connection (otherwise
        // a toast and a reset of the pull view), then no request already running.
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }

        if (!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unkown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
            return;
        }

        if (loading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        // Callbacks and request are made lazily and kept, so a screen's getRequestCallbacks or
        // makeRequest override is asked once per fragment.
        if (requestCallbacks == null) {
            requestCallbacks = getRequestCallbacks();
        }

        if (feedRequest == null) {
            feedRequest = makeRequest(requestCallbacks);
        }

        // One flag drives all three: a clearing request sets the request's clear and need-cache
        // flags, and the callbacks clear the adapter before adding the response.
        feedRequest.setClearOnAdd(clear);
        feedRequest.setNeedCache(clear);
        requestCallbacks.setClearOnAdd(clear);
        feedRequest.perform();

    }

    /**
     * Whether pulling the list down refreshes it.
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * The names the list screens give the step that sets their own refresh listener.
     */
    protected void initRefreshListener() {
        setupRefreshListener();
    }

    protected void setupRefreshListener() {
        attachRefreshListener();
    }

    /**
     * Pulling down starts a clearing request; analytics are logged first when enabled.
     */
    protected void setupRefresh() {
        if (pullToRefreshListView != null && isRefreshEnabled()) {
            pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    if (isEnableAnalytics()) {
                        AnalyticsManager.getAnalyticsLogger().logOnClick(BaseListFragment.this, "refresh");
                        AnalyticsManager.getAnalyticsLogger().logPvEventOnce(getSimpleName());
                    }
                    constructAndPerformRequest(true, true);
                }
            });
        }
    }

    protected void initViews() {

    }

    protected boolean shouldBindScrollListener() {
        return false;
    }

    protected boolean shouldRegisterReceiver() {
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    /**
     * Most adapter access in this class goes through here, so overriding it swaps the adapter for
     * those steps.
     */
    protected AbstractAdapter getAdapter() {
        return createAdapter();
    }

    /**
     * Made on first use and kept; screens with an adapter of their own override it or getAdapter.
     */
    protected AbstractAdapter createAdapter() {
        if (adapter == null) {
            adapter = new GridFeedAdapter(getActivity(), this);
        }
        return adapter;
    }

    public AudioInfo getAudioAndReplace(AudioInfo audioInfo) {
        // Example: for the same audio as the current one, the controller's active instance is
        // returned; otherwise the argument comes back unchanged.
        if (mediaController.isSameAsCurrentAudio(audioInfo)) {
            return audioInfo = mediaController.getActiveAudio();
        }
        return audioInfo;
    }

    protected String getCacheFilename() {
        return getCacheFileName();
    }

    protected String getCacheFileName() {
        return "";
    }

    public int getItemCountPerPage() {
        return itemCountPerPage;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    /**
     * Counts the headers of the inner ListView; 0 while no list is set.
     */
    public int getListHeaderViewsCount() {
        if (pullToRefreshListView != null && pullToRefreshListView.getRefreshableView() != null) {
            return pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
        }
        return 0;
    }

    public String getNextCursorId() {
        return nextCursorId;
    }

    protected StreamingRequestCallbacks getRequestCallbacks() {
        return new StreamingRequestCallbacks();
    }

    public long getRequestTimeStamp() {
        return requestTimeStamp;
    }

    /**
     * Each call returns a new listener. On a click it tags the post's source by screen type,
     * resets the play list, builds the preview list from the timeline source at the clicked
     * position, fills the play list from it, and has the controller check its position against the
     * clicked audio. It then sets the current id and plays, passing false when the clicked audio
     * is already current and true otherwise.
     */
    public SingleAudioClickListener getSingleAudioClickListener() {
        return new SingleAudioClickListener() {
            @Override
            public void onClick(int position, AudioInfo audioInfo, PostInfo postInfo, boolean currentShowState) {
                if (BaseListFragment.this instanceof TimelineFragment) {
                    postInfo.setFrom("channl_dict");
                } else if (BaseListFragment.this instanceof ProfileFragment) {
                    postInfo.setFrom("profile");
                } else {
                    postInfo.setFrom(null);
                }
                playListController.reset();
                createPreviewList(FromType.FROM_TIMELINE.getValue(), position, postInfo);
                BaseListFragment.this.mediaControllerReset();
                playListController.checkCurrentPositionAndReplace(audioInfo);
                // currentPlayList is the previewController reference copied at construction.
                mediaController.setCurrentPid(currentPlayList.getPid());
                if (mediaController.isSameAsCurrentAudio(audioInfo)) {
                    mediaController.playPlayList(false);
                } else {
                    mediaController.playPlayList(true);
                }
            }
        };
    }

    public XiamiPlayClickListener getXiamiSongClickListener() {
        return new XiamiPlayClickListener() {
            @Override
            public void onClick(final int position, final AudioInfo audioInfo, final PostInfo postInfo,
                                final boolean currentShowState) {
                // A previous song task that is still running is cancelled, and a cancelled
                // AsyncTask does not reach onPostExecute, so only the latest click goes on; when
                // the new task finishes, the click is replayed through getSingleAudioClickListener
                // with the same arguments.
                if (xiamiSongTask != null && xiamiSongTask.getStatus() != AsyncTask.Status.FINISHED) {
                    xiamiSongTask.cancel(true);
                }
                xiamiSongTask = new XiamiSongTask() {
                    @Override
                    protected void onPostExecute(Void result) {
                        getSingleAudioClickListener().onClick(position, audioInfo, postInfo, currentShowState);
                    }
                };
                xiamiSongTask.originalExecute(new PostInfo[]{postInfo});
            }
        };
    }

    /**
     * Feeds server responses into the adapter; constructAndPerformRequest sets the clear flag for
     * each request.
     */
    public class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<FeedListResponse> {
        private boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<FeedListResponse> response) {
            // The adapter is redrawn even on error, but the rows, cursor and has-more flag stay as
            // they were.
            ResponseMessage.show(response);
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onResponse(FeedListResponse res) {
            // A response that arrives while the fragment is not resumed changes nothing, and
            // clearOnAdd stays set for the next one.
            if (isResumed()) {
                // Clears once and then resets the flag, so any later onResponse call within the
                // same request adds rows instead of clearing them.
                if (clearOnAdd) {
                    getAdapter().clearItem();
                    clearOnAdd = false;
                }
                if (res != null) {
                    LooseListResponse<FeedInfo> looseListResponse = res.getLooseListResponse();
                    if (looseListResponse != null) {
                        List<FeedInfo> feedInfos = looseListResponse.getList();
                        if (!CollectionUtils.isEmpty(feedInfos)) {
                            getAdapter().addItem(feedInfos);
                        }
                        // Cursor and has-more are taken from the page even when its list is empty,
                        // so a page with no items still updates where paging stands.
                        setNextCursorId(looseListResponse.getNextCursorId());
                        setNeedLoadMore(looseListResponse.getHasMore());
                    }
                }
                getAdapter().notifyDataSetChanged();
                // Uses pullToRefreshListView without a null check, so it relies on syncViews
                // having found a list.
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
                onResponseDone();
            }
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        protected boolean isClearOnAdd() {
            return clearOnAdd;
        }

        public void setClearOnAdd(boolean clearFlag) {
            this.clearOnAdd = clearFlag;
        }

    }

    protected void onResponseDone() {
        onDataReady();
    }

    /**
     * Shows the empty text when the adapter is empty and hides the view otherwise, in one step.
     */
    protected void updateEmptyView() {
        if (emptyView != null) {
            if (getAdapter().isEmpty()) {
                emptyView.setText(getEmptyTextResId());
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    public boolean hasResponse(BaseListResponse<?> baseListResponse) {
        if (baseListResponse != null && baseListResponse.getLooseListResponse() != null
                && !CollectionUtils.isEmpty(baseListResponse.getLooseListResponse().getList())) {
            return true;
        }
        return false;
    }

    /**
     * Example: a view rebuilt while the adapter still holds 20 rows starts no load; an empty
     * adapter loads through loadInitial.
     */
    protected void loadIfEmpty() {
        if (isLoadingEnabled() && getAdapter().getCount() <= 0) {
            loadInitial();
        }
    }

    public boolean isNeedLoadMore() {
        return needLoadMore;
    }

    public boolean isNeedPreLoad() {
        return isPreloadEnabled();
    }

    protected boolean isPreloadEnabled() {
        return false;
    }

    /**
     * Sets the new adapter on the inner ListView directly; later getAdapter calls return it
     * through createAdapter.
     */
    protected void resetAdapter() {
        adapter = new GridFeedAdapter(getActivity(), this);
        if (pullToRefreshListView != null) {
            pullToRefreshListView.getRefreshableView().setAdapter(adapter);
        }
    }

    /**
     * Reads the cache first when a cache file name is set, and the loader's result then decides in
     * onCacheResult whether a server request follows; without a name the first page comes straight
     * from the server.
     */
    protected void loadInitial() {
        if (getActivity() == null) return;

        if (isCacheEnabled()) {
            restartCacheLoader();
        } else {
            constructAndPerformRequest(true, false);
        }
    }

    protected void updateLoadMoreView() {
        // Example: with 0 rows the footer shows regardless; with 20 rows it shows only while
        // shouldLoadMore holds.
        final boolean showFooter = !(getAdapter().getCount() > 0) || shouldLoadMore();
        if (pullToRefreshListView != null) {
            pullToRefreshListView.showLoadMoreView(showFooter);
        }
    }

    /**
     * Starts a refresh unless a request is running; a list still in its RESET state is refreshed
     * even while loading is set.
     */
    public void listRefreshing() {
        if (!loading || pullToRefreshListView.getState() == PullToRefreshBase.State.RESET) {
            scrollToTop();
            pullToRefreshListView.setRefreshing();
        }
    }

    /**
     * Default request: the timeline path, with a response cache file in the app cache directory
     * named by getCacheFilename and created on first use.
     */
    protected FeedRequest makeRequest(AbstractStreamingApiCallbacks<FeedListResponse> callbacks) {
        return new FeedRequest(this, 0, callbacks) {
            private File cacheFile;

            @Override
            protected String getApiPath() {
                return "timeline";
            }

            @Override
            public File cacheResponseFile() {
                if (cacheFile == null)
                    cacheFile = new File(this.getContext().getCacheDir(), getCacheFilename());
                return cacheFile;
            }
        };
    }

    /**
     * Shows the image at url in the view through the app's image cache; the rows' avatars load
     * this way.
     */
    public void loadImage(String url, ImageView imageView) {
        if (getActivity() != null) {
            PapaImageCache.getInstance(getActivity()).displayImage(url, imageView);
        }
    }

    protected int getExtraHeight() {
        return 0;
    }

    /**
     * The cache loader is registered before any view exists, so its id and callbacks are in place
     * when loadInitial restarts it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCacheLoader();
        bindScrollListener();
        registerPlayCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // syncViews runs here as well as in onViewCreated, so screens that assign their list views
        // before this point have the aliases filled for the header, adapter and listener steps
        // below.
        syncViews();
        onInflateFooter(inflater);
        onInflateHeader(inflater);
        setupAdapter();
        updateLoadMoreView();
        setupPullSound();
        setupScrollListener();
        // The initial load waits for a visible or preloaded page; otherwise initPending defers
        // onPreInit to setUserVisibleHint.
        if (isNeedPreLoad() || getUserVisibleHint()) {
            initPending = false;
            onPreInit();
        } else {
            initPending = true;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the callbacks that registerPlayCallbacks added under the same name.
        if (isNeedCreatePlayList()) {
            playListController.removePlayListCallBack(getSimpleName());
        }
    }

    @Override
    public void onFling() {

    }

    @Override
    public void onIdle() {

    }

    /**
     * Puts the post in the FeedStore and builds the preview list from the like source, then passes
     * the source, list index, comment position, this screen's name and the post id as arguments;
     * navigation errors are printed and dropped.
     */
    public void onLikeItemLinkClick(PostInfo postInfo, int itemIndex, int commentPosition) {
        FeedStore.getInstance().put(postInfo);
        int from = FromType.FROM_LIKE.getValue();
        createPreviewList(from, itemIndex, postInfo);
        Bundle args = new Bundle();
        args.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", from);
        args.putInt("me.papa.fragment.ARGUMENT_EXTRA_LIST_INDEX", itemIndex);
        args.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", commentPosition);
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_PID", getSimpleName());
        args.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", postInfo.getId());
        try {
            FragmentUtils.navigateToPostActivity(getActivity(), new FeedDetailFragment(), args);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume under the same shouldRegisterReceiver check, so
        // the receiver is active only while the fragment is resumed.
        if (shouldRegisterReceiver()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scrollToTopReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRegisterReceiver()) {

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scrollToTopReceiver,
                    new IntentFilter("me.papa.service.action_bar_clicked"));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onStart() {
        super.onStart();
        if (pullToRefreshListView != null) {
            // Fast scroll is turned off each time the fragment starts.
            pullToRefreshListView.getRefreshableView().setFastScrollEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the root view for screens that read contentView.
        contentView = view;
        syncViews();
        // On versions before Ice Cream Sandwich, the list's scrolling cache is turned off.
        if (!Utils.hasIceCreamSandwich()) {
            if (pullToRefreshListView != null)
                pullToRefreshListView.getRefreshableView().setScrollingCacheEnabled(false);
        }
    }

    /**
     * Fills each alias from the others without overwriting one a screen set. The list comes from
     * listView, then pullRefreshListView, then refreshListView; the empty view from noResultView,
     * then noResultTextView, then listEmptyView. Example: a screen that set only refreshListView
     * and noResultTextView ends with all four list names and all four empty-view names pointing at
     * those two.
     */
    private void syncViews() {
        if (pullToRefreshListView == null) {
            pullToRefreshListView = listView != null ? listView : pullRefreshListView != null ? pullRefreshListView : refreshListView;
        }
        if (refreshListView == null) {
            refreshListView = pullToRefreshListView;
        }
        if (listView == null) {
            listView = pullToRefreshListView;
        }
        if (pullRefreshListView == null) {
            pullRefreshListView = pullToRefreshListView;
        }
        if (emptyView == null) {
            emptyView = noResultView != null ? noResultView : noResultTextView != null ? noResultTextView : listEmptyView;
        }
        if (listEmptyView == null) {
            listEmptyView = emptyView;
        }
        if (noResultView == null) {
            noResultView = emptyView;
        }
        if (noResultTextView == null) {
            noResultTextView = emptyView;
        }
    }

    protected void handleLoadedCache(DiskCache cache) {
        onDiskCacheLoaded(cache);
    }

    /**
     * Sets the list's refresh listener when a screen has its own; the refresh of setupRefresh
     * stays otherwise.
     */
    protected void attachRefreshListener() {
    }

    protected void initExtras() {

    }

    /**
     * Redraws the rows when the audio changes, only while the fragment is resumed.
     */
    @Override
    public void refreshView(AudioInfo audioInfo) {
        if (isResumed()) {
            if (getAdapter() != null) {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void scrollToTop() {
        if (getView() == null) {
            return;
        }
        if (pullToRefreshListView != null) {
            // Toggling stackFromBottom makes the list jump back to its first item.
            if (!pullToRefreshListView.getRefreshableView().isStackFromBottom()) {
                pullToRefreshListView.getRefreshableView().setStackFromBottom(true);
            }
            pullToRefreshListView.getRefreshableView().setStackFromBottom(false);

        }
    }

    public void setItemCountPerPage(int itemCountPerPage) {
        this.itemCountPerPage = itemCountPerPage;
    }

    public void setNeedLoadMore(boolean needLoadMore) {
        this.needLoadMore = needLoadMore;
    }

    public void setNextCursorId(String nextCursorId) {
        this.nextCursorId = nextCursorId;
    }

    /**
     * The cursor of the next page under the name the id-paged lists give it.
     */
    public String getLastId() {
        return getNextCursorId();
    }

    /**
     * Id-paged lists have more to load while the cursor is set.
     */
    public boolean hasMore() {
        return !TextUtils.isEmpty(getLastId());
    }

    public void setRequestTimeStamp(long requestTimeStamp) {
        // A zero is ignored, so the previous value stays.
        if (requestTimeStamp != 0) {
            this.requestTimeStamp = requestTimeStamp;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs the deferred onPreInit once, when a page held back in onCreateView becomes visible.
        if (isVisibleToUser && initPending) {
            initPending = false;
            onPreInit();
        }
    }

    /**
     * An empty relation lowers the current user's follow count and any other value raises it;
     * nothing happens without a current user.
     */
    public void updateRelationCount(String relation) {
        if (AuthHelper.getInstance().getCurrentUser() != null) {
            if (TextUtils.isEmpty(relation)) {
                AuthHelper.getInstance().getCurrentUser().decreaseFollowCount();
            } else {
                AuthHelper.getInstance().getCurrentUser().increateFollowCount();
            }
        }
    }

}
