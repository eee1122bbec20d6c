/*
 * Base of the feed list screens. It adds an ad strip, a paging banner that scrolls by itself, to
 * the list. A support loader, keyed by getLoaderId, reads serialized ads from the cache file in a
 * background thread and hands the result to onAdLoaded, and subclasses decide what to show.
 * bindAdViews sizes the pager, wires touch and close handling, and restarts that loader.
 * autoScrollHandler advances the page every five seconds by posting message 100 to itself; touches
 * and onPause remove that message. An optional argument skips the first data load, and
 * startAutoScroll later performs that load once.
 */
package me.papa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.adapter.AdPagerAdapter;
import me.papa.adapter.FeedAdapter.ViewMode;
import me.papa.listener.FeedAdLoadListener;
import me.papa.loader.FeedAdCacheLoader;
import me.papa.model.response.AdTimelineResponse;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.service.ClickManager;
import me.papa.utils.ViewUtils;
import me.papa.widget.AdViewPager;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class BaseFeedFragment extends BaseListFragment implements FeedAdLoadListener {

    protected LayoutInflater inflater;

    protected ViewGroup container;

    /**
     * Read once in onCreate from the auth helper, not on each use.
     */
    protected UserInfo currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader starts with a null bundle, so the callback leaves the loader's deliver-only
        // setting as the loader sets it by default.
        currentUser = AuthHelper.getInstance().getCurrentUser();
        if (getActivity() != null) {
            getActivity().getSupportLoaderManager().initLoader(
                    getLoaderId(), null, new FeedAdLoaderCallback(this));
        }

        // 设置是否要做预加载
        final Bundle bundle = getArguments();
        // With the PROLOAD argument set to true, the first loadData call is skipped (see
        // loadData), and the feed is filled later by startAutoScroll.
        if (bundle != null) {
            setNoNeedProLoad(bundle.getBoolean("me.papa.fragment.BaseFeedFragment.PROLOAD"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are kept for subclasses that build further views later, and
        // the list is bound before super.onCreateView runs.
        View view = inflater.inflate(getLayoutId(), container, false);
        this.inflater = inflater;
        this.container = container;
        this.pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.timeline);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes getAdPagerAdapter build a fresh one for the next view instead
        // of reusing one tied to destroyed pages.
        autoScrollHandler.removeMessages(1);
        this.adPagerAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The user-link listener is cleared on pause and set again on resume, so only the visible
        // feed receives link clicks.
        ClickManager.getInstance().setUserLinkClickListener(null);
        // Removing message 100 stops the auto-scroll loop; nothing in onResume posts it again.
        autoScrollHandler.removeMessages(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        ClickManager.getInstance().setUserLinkClickListener(getUserLinkClickListener());
    }

    protected int getLayoutId() {
        return R.layout.fragment_dis_feed;
    }

    /**
     * Binds the feed list (R.id.timeline) of the given root.
     */
    protected void setupViews(View view) {
        this.pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.timeline);
    }

    /**
     * 绑定ad相关的view
     */
    public final void bindAdViews(View view) {
        adContainer = (RelativeLayout) view.findViewById(R.id.ad_container);
        adViewPager = (AdViewPager) view.findViewById(R.id.ad_view_pager);
        closeAdButton = (ImageView) view.findViewById(R.id.ad_close_button);
        // The pager spans the screen less the horizontal margin on each side, at a 6:1 ratio: a
        // 720 px screen with a 24 px margin gives 672 px wide and 672 / 6 = 112 px high (integer
        // division).
        int padding = ViewUtils.getDimensionPixelSize(AppContext.getContext(),
                R.dimen.global_content_horizontal_margin);
        int w = PapaApplication.getScreenWidth();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.width = w - padding * 2;
        lp.height = (w - padding * 2) / 6;
        lp.setMargins(padding, 0, padding, 0);
        adViewPager.setLayoutParams(lp);
        adViewPager.setAdapter(getAdPagerAdapter());
        // Slows page transitions to twice their normal duration.
        adViewPager.setScrollDurationFactor(2.0);
        adViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The handler reads the tracked position to choose the next page, so manual swipes
            // also move where auto-scroll continues from.
            @Override
            public void onPageSelected(int position) {
                currentAdPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch pauses auto-scroll, and lifting or cancelling restarts it a full
                // interval later; returning false lets the pager still handle the swipe.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    autoScrollHandler.removeMessages(100);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    autoScrollHandler.sendEmptyMessageDelayed(100,
                            autoScrollInterval);
                }
                return false;
            }
        });
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseAdClick();
            }
        });
        // 加载广告
        Bundle adBundle = new Bundle();
        // With deliverOnly false in the bundle, onCreateLoader calls setDeliverOnly(false), so
        // this restart actually reads the cache instead of taking the loader's default.
        adBundle.putBoolean("deliverOnly", false);
        getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), adBundle,
                new FeedAdLoaderCallback(this));
    }

    /**
     * Subclasses decide whether an ad response is shown; by default nothing is.
     */
    public boolean shouldShowAd(AdTimelineResponse response) {
        return false;
    }

    protected final void markFeedViewed(String feedId) {
        // Grid mode leaves the unread count and saved latest id alone; other modes hide the count
        // synchronously, so receivers run before the id is saved.
        if (getViewMode() != ViewMode.GRID) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcastSync(new Intent("me.papa.hide_timeline_count"));
            Preferences.getInstance(AppContext.getContext()).saveLatestFeedId(feedId);
        }
    }

    protected void showNewMessageTip() {
        // The new-message tip is suppressed while a load is in progress.
        if (!isLoading) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcastSync(new Intent("me.papa.feed_new_message"));
        }
    }

    protected String getCacheKey() {
        return "";
    }

    /**
     * Reads the feed cache file named by getCacheKey from the app cache directory; returns null
     * when detached or when no such file exists.
     */
    protected LooseListResponse loadCachedFeed() {
        if (getActivity() != null) {
            final File cacheDir = AppContext.getContext().getCacheDir();
            final File cacheFile = new File(cacheDir, getCacheKey());
            if (cacheFile.exists()) {
                return FeedInfo.parseFromFile(cacheFile);
            }
        }
        return null;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return null;
    }

    /**
     * Called with each loaded ad response, which may be null when no cache file exists; subclasses
     * fill the pager.
     */
    public void onAdLoaded(AdTimelineResponse response) {
    }

    /**
     * The list's display mode; the feed screens name theirs.
     */
    protected ViewMode getViewMode() {
        return ViewMode.FEED_NORMAL;
    }

    /**
     * The ad listener's steps, under the names this class gives them.
     */
    public int getFeedAdLoaderId() {
        return getLoaderId();
    }

    /**
     * The listener methods below forward to this class's own hooks, so subclasses override
     * shouldShowAd, onAdLoaded and onCloseAdClick rather than these.
     */
    public boolean hasFeedAd(AdTimelineResponse response) {
        return shouldShowAd(response);
    }

    /**
     * The ad views come with the list's header, which bindAdViews binds.
     */
    public void feedAdCreateView() {
    }

    public void feedAdLoadFinished(AdTimelineResponse response) {
        onAdLoaded(response);
    }

    public AdTimelineResponse feedAdloadCache() {
        return loadCachedAd();
    }

    public void feedAdClose() {
        onCloseAdClick();
    }

    public void onCloseAdClick() {

    }

    /**
     * Ad views are bound by bindAdViews; adCount must be kept in step with the pager's pages by
     * subclasses, since the auto-scroll wrap uses it.
     */
    protected RelativeLayout adContainer;
    protected AdViewPager adViewPager;
    protected int adCount;
    protected int currentAdPosition;
    protected ImageView closeAdButton;
    private AdPagerAdapter adPagerAdapter;

    /**
     * Created lazily and kept until onDestroyView clears it.
     */
    public AdPagerAdapter getAdPagerAdapter() {
        if (this.adPagerAdapter == null) {
            this.adPagerAdapter = new AdPagerAdapter();
        }
        return this.adPagerAdapter;
    }

    @Override
    public int getLoaderId() {
        return R.id.recommend_ad_loader;
    }

    /**
     * Names the same cache file that loadCachedAd reads, as a full path string.
     */
    public String getCacheName() {
        return AppContext.getContext()
                .getCacheDir() + File.separator + "feed_ad_v2.json";
    }

    public boolean isNoNeedProLoad() {
        return noNeedProLoad;
    }

    public void setNoNeedProLoad(boolean noNeedProLoad) {
        this.noNeedProLoad = noNeedProLoad;
    }

    /**
     * True means the next loadData call is swallowed once; it is set from the PROLOAD argument.
     */
    private boolean noNeedProLoad;

    /**
     * Guards startAutoScroll so its forced load happens only once per fragment instance.
     */
    private boolean hasLoadedOnce;

    /**
     * Runs on the loader's background thread; returns null when detached or when no cached ad file
     * exists.
     */
    public final AdTimelineResponse loadCachedAd() {
        if (getActivity() != null) {
            final File cacheFile = new File(AppContext.getContext().getCacheDir(), "feed_ad_v2.json");
            if (cacheFile.exists()) {
                return AdTimelineResponse.loadSerializedList(cacheFile);
            }
        }
        return null;
    }

    /**
     * The handler is built with the thread's default looper when the fragment is created, and each
     * message moves one page then reposts itself, so the loop runs until message 100 is removed.
     */
    protected Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Wraps to the first page after the last: with adCount 3, positions go 0, 1, 2, 0;
            // with adCount 0 or 1 it stays on page 0.
            adViewPager.setCurrentItem(currentAdPosition >= adCount - 1 ? 0 : (currentAdPosition + 1));
            autoScrollHandler.sendEmptyMessageDelayed(100, autoScrollInterval);
        }
    };

    /**
     * On its first call it clears the skip flag and performs a refresh load; later calls do
     * nothing.
     */
    public final void startAutoScroll() {
        if (!hasLoadedOnce) {
            setNoNeedProLoad(false);
            hasLoadedOnce = true;
            this.loadData(true);
        }
    }

    @Override
    protected void loadData(boolean isRefresh) {
        // A skip consumes the flag, so only one call is dropped and the following one loads
        // normally.
        if (isNoNeedProLoad()) {
            setNoNeedProLoad(false);
        } else {
            super.loadData(isRefresh);
        }
    }

    /**
     * Static, holding the fragment explicitly, so the loader setup does not depend on an anonymous
     * inner instance.
     */
    public static class FeedAdLoaderCallback implements LoaderCallbacks<AdTimelineResponse> {

        final BaseFeedFragment fragment;

        protected FeedAdLoaderCallback(BaseFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public Loader<AdTimelineResponse> onCreateLoader(int id, Bundle bundle) {
            // The loader's background work is only reading the cached ad file through the
            // fragment.
            FeedAdCacheLoader loader = new FeedAdCacheLoader(fragment.getActivity()) {
                @Override
                protected final AdTimelineResponse onLoadInBackground() {
                    return fragment.loadCachedAd();
                }
            };

            if (bundle != null && !bundle.getBoolean("deliverOnly")) {
                loader.setDeliverOnly(false);
            }

            return (Loader<AdTimelineResponse>) loader;
        }

        /**
         * Detached fragments ignore the result; otherwise the loader is destroyed first so it does
         * not deliver the same result again, and then the response goes to onAdLoaded.
         */
        @Override
        public void onLoadFinished(Loader<AdTimelineResponse> loader, AdTimelineResponse response) {
            if (fragment.getActivity() != null) {
                fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
                fragment.onAdLoaded(response);
            }

        }

        @Override
        public void onLoaderReset(Loader<AdTimelineResponse> loader) {
            //do nothing
        }
    }

    /**
     * Delay in milliseconds between automatic page moves and after a touch ends.
     */
    public final long autoScrollInterval = 5000;
}
