/*
 * Paged list of one discovery channel, whose channel id and sub-channel flag come from the
 * fragment arguments. The list starts from a per-channel cache file. When that cache is not valid,
 * or on refresh or load-more, a lazily built FetchDiscoveryListRequest runs and its
 * DiscoveryCallbacks fill the shared DiscoveryAdapter, cursor and has-more state. A local
 * "REFRESH_LIST" receiver and the ad-pager rotation handler are started in onResume and stopped in
 * onPause. Post items can be copied into a preview playlist, and a host activity that implements
 * OnMessageCountListener is told after each fetch.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.DiscoveryAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchDiscoveryListRequest;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindViewPagerListener;
import me.papa.listener.OnMessageCountListener;
import me.papa.model.DiscoveryInfo;
import me.papa.model.DiskCache;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.BaseListResponse;
import me.papa.service.PreloadService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.AdViewPager;
import me.papa.widget.pager.LoopViewPager;

public class DiscoveryBaseFragment extends BasePageListFragment {

    /**
     * Suffix added to the channel id in getCacheFilename, so channel "hot" is cached as
     * "hot_channel.json" in the app cache directory.
     */
    public static final String CACHED_FILENAME = "_channel.json";

    /**
     * Argument keys written by DiscoveryFragment.newInstance and read back in onCreate.
     */
    public final static String ARGUMENTS_KEY_EXTRA_CHANNEL_ID = "me.papa.fragment.DiscoveryBaseFragment.CHANNEL_ID";

    public final static String ARGUMENTS_KEY_EXTRA_SUB_CHANNEL = "me.papa.fragment.DiscoveryBaseFragment.SUB_CHANNEL";

    /**
     * Built once by getDiscoveryAdapter and shared by the cache load, the network callbacks and
     * createPreviewList.
     */
    private DiscoveryAdapter adapter;

    /**
     * Created by the first request that reaches the network branch of constructAndPerformRequest.
     * Every later page and refresh reuses it, so the per-call clearOnAdd flag is set again before
     * each perform.
     */
    private DiscoveryCallbacks callbacks;

    private FetchDiscoveryListRequest request;

    /**
     * Left null when the fragment has no arguments. It names both the requested channel and the
     * cache file.
     */
    protected String channelId;

    private OnMessageCountListener messageCountListener;
    protected boolean subChannel;

    /**
     * Stored by the listener from getViewPagerListener; rotationHandler advances it one page per
     * step.
     */
    public AdViewPager viewPager;
    /**
     * Only the fragment that is both resumed and visible to the user reacts, so in a pager of
     * channels a broadcast refreshes only the tab on screen.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(DiscoveryBaseFragment.this.isResumed() && DiscoveryBaseFragment.this.getUserVisibleHint()) {
                listRefreshing();
            }
        }
    };

    /**
     * The anonymous request keeps its File after the first call; it points at the same cache file
     * that loadCachedResponse reads. The channel is read from the field on each call.
     */
    private FetchDiscoveryListRequest createRequest(AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callbacks){
        return new FetchDiscoveryListRequest(this, getLoaderManager(), requestId, callbacks){
            private File cacheFile;
            @Override
            public File cacheResponseFile() {
                if(cacheFile == null) {
                    cacheFile = new File(getContext().getCacheDir(), DiscoveryBaseFragment.this.getCacheFilename());
                }
                return cacheFile;
            }

            @Override
            public String getChannel() {
                return channelId;
            }
        };
    }

    private DiscoveryCallbacks createDiscoveryCallbacks(){
        return  new DiscoveryCallbacks();
    }

    /**
     * Called after a valid cache load, so the host activity hears about cached data as it does
     * about network data.
     */
    @Override
    protected void notifyFetch() {

        if(this.messageCountListener != null) {
            this.messageCountListener.onFetch();
        }
    }

    /**
     * A valid cache fills the adapter, cursor and has-more state with no network call. Otherwise a
     * replacing first-page request is made, which also rewrites the cache because need-cache
     * follows clearOnAdd.
     */
    @Override
    protected void onCacheLoaded(DiskCache diskCache){
        if(isCacheValid(diskCache)){
            getDiscoveryAdapter().addItem(diskCache.getResponse().getLooseListResponse().getList());
            setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
            setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
            getDiscoveryAdapter().notifyDataSetChanged();
            notifyFetch();
            if(pullToRefreshListView != null) {
                pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
            }
        }else {
            constructAndPerformRequest(true, false);
        }
    }
    /**
     * Returns null when the fragment is detached or the cache file does not exist. The file is
     * built from the application cache directory and getCacheFilename, matching the request's
     * cacheResponseFile.
     */
    @Override
    protected BaseListResponse<DiscoveryInfo> loadCachedResponse(){
        if(getActivity() != null) {
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
            if (cacheFile != null && cacheFile.exists()) {
                return DiscoveryInfo.loadSerializedList(cacheFile, getSimpleName());
            }
        }
        return null;
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean firstRequest) {
        // The checks run in order: detached, offline (toast and reset the pull view), already
        // loading. Only when all three pass is a request performed.
        if(getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
        } else if(!NetworkUtil.hasConnection()) {
            Toaster.toastLong(R.string.error_network_unknown);
            if (pullToRefreshListView != null) {
                pullToRefreshListView.reset();
            }
        } else if(this.isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
        } else {
            if(callbacks == null){
                callbacks = createDiscoveryCallbacks();
            }
            if(request == null){
                request = createRequest(callbacks);
            }
            // Caching follows clearOnAdd, so only a replacing request (first page or refresh)
            // writes the cache file, and load-more pages never overwrite it with a later page.
            request.setClearOnAdd(clearOnAdd);
            request.setNeedCache(clearOnAdd);
            // The callbacks get the same flag so that onSuccess2 empties the adapter before adding
            // the fresh page.
            callbacks.setClearOnAdd(clearOnAdd);
            request.perform();
        }
    }

    @Override
    protected void createPreviewList(int position, int requestCode, PostInfo post) {
        // Only post-type items that have a post join the preview list, and listIndex is the
        // position inside that list. Items [post, ad, post] give list indexes 0 and 1 for adapter
        // items 0 and 2.
        List<DiscoveryInfo> postList = getDiscoveryAdapter().getList();
        if(!CollectionUtils.isEmpty(postList)){
            PostList previewList = new PostList();
            for(int i = 0; i < postList.size(); i++) {
                DiscoveryInfo info = postList.get(i);
                if(StringUtils.equals(info.getType(), DiscoveryInfo.DiscoveryType.Post.getValue()) && info.getPost() != null) {
                    PostInfo p = info.getPost();
                    p.setListIndex(previewList.size());
                    // requestCode is compared with the adapter index i. On a match with a non-null
                    // post, that post's from value is copied onto the list entry.
                    if(requestCode == i && post != null) {
                        p.setFrom(post.getFrom());
                    }
                    previewList.add(p);
                }
            }
            previewPlayList.setPid(getSimpleName());
            previewPlayList.setPreviewList(previewList);
        }
    }

    @Override
    protected void savePlaylist(){
        // The preview list built in createPreviewList is copied into the play list before the
        // preload service saves it.
        playList.fillWithPreviewList();
        PreloadService.savePlayListService();
    }
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getDiscoveryAdapter();
    }

    @Override
    public String getCacheFilename() {
        return channelId + CACHED_FILENAME;
    }


    public BindViewPagerListener getViewPagerListener(){
        // Binding an AdViewPager keeps it in the field, pauses rotation while a finger is down and
        // restarts it on up or cancel. A pager with one page or no adapter is left alone.
        return new BindViewPagerListener() {
            @Override
            public void bind(AdViewPager viewPager) {
                DiscoveryBaseFragment.this.viewPager = viewPager;
                DiscoveryBaseFragment.this.viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (DiscoveryBaseFragment.this.viewPager.getAdapter() != null && DiscoveryBaseFragment.this.viewPager.getAdapter().getCount() > 1) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                rotationHandler.removeCallbacksAndMessages(null);
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                rotationHandler.sendEmptyMessageDelayed(1100, rotationIntervalMillis);
                            }
                        }
                        // Returning false leaves the event to the pager, so manual swipes still
                        // work.
                        return false;
                    }
                });
                // Pending steps are cleared before one is scheduled, so binding again does not
                // stack two rotation timers.
                rotationHandler.removeCallbacksAndMessages(null);
                rotationHandler.sendEmptyMessageDelayed(1100, rotationIntervalMillis);
            }

            @Override
            public void bind(LoopViewPager viewPager) {

            }
        };
    }

    @Override
    public boolean isNeedCreatePlayList(){
        return true;
    }

    protected DiscoveryAdapter getDiscoveryAdapter(){
        if(adapter == null)
            adapter = new DiscoveryAdapter(getActivity(), this);
        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that doesn't implement the interface leaves the listener null, and both
        // notify methods then do nothing.
        if(activity instanceof OnMessageCountListener) {
            messageCountListener = (OnMessageCountListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            channelId = bundle.getString(ARGUMENTS_KEY_EXTRA_CHANNEL_ID);
            subChannel = bundle.getBoolean(ARGUMENTS_KEY_EXTRA_SUB_CHANNEL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, and removing queued steps stops
        // auto-rotation while paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        rotationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("REFRESH_LIST"));
        rotationHandler.sendEmptyMessageDelayed(1100, rotationIntervalMillis);
    }

    /**
     * Delay, 5 seconds, between automatic pager steps and after a touch ends.
     */
    private final long rotationIntervalMillis = 5000L;

    // Advances the ad pager by one page and schedules the next step.
    private Handler rotationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The handler reschedules itself even before a pager is bound; only the page step is
            // skipped. From page 3 the next step shows page 4.
            if(viewPager!= null)
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            rotationHandler.sendEmptyMessageDelayed(1100, rotationIntervalMillis);
        }
    };

    @Override
    protected void notifyFetchComplete(){
        if(messageCountListener != null){
            messageCountListener.onFetch();
        }
    }

    /**
     * Receives discovery list responses and applies them to the adapter and paging state of the
     * enclosing fragment.
     */
    private class DiscoveryCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> {

        protected boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<DiscoveryInfo>> response) {
            ResponseMessage.show(response);
            getDiscoveryAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onSuccess2(BaseListResponse<DiscoveryInfo> response) {
            // The adapter is cleared only on the first success after a replacing request, and the
            // flag is reset so later data is appended.
            if(isClearOnAdd()){
                getDiscoveryAdapter().clearItem();
                clearOnAdd = false;
            }
            if(hasResponse(response)){
                getDiscoveryAdapter().addItem(response.getLooseListResponse().getList());
                setNextCursorId(response.getLooseListResponse().getNextCursorId());
                setNeedLoadMore(response.getLooseListResponse().getHasMore());
            } else {
                setNextCursorId(null);
                setNeedLoadMore(false);
            }
            updateEmptyView();
            getDiscoveryAdapter().notifyDataSetChanged();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

            notifyFetchComplete();
        }
        protected void setClearOnAdd(boolean clearOnAdd){
            this.clearOnAdd = clearOnAdd;
        }

        protected boolean isClearOnAdd(){
            return clearOnAdd;
        }
        /**
         * onRequestStart and onRequestFinished each call toggleLoading once, so the loading state
         * flipped at the start is flipped back at the end.
         */
        @Override
        public void onRequestFinished() {
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }
    }



}
