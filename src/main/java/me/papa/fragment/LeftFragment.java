/*
 * Builds the side navigation menu and turns taps on its entries into a Bundle, keyed by the
 * clicked view id and, for the topic and ad entries, a tag or image url. That Bundle goes to the
 * OnNavSelectedListener that onAttach takes from the host activity. refreshAds throttles two
 * fetches: the daily-topic list at most every ten minutes, and the left-bar ads until their ttl
 * runs out. Their callbacks write results back into this fragment's fields and views. The ad shows
 * only when screen height minus menu content height leaves room for it, otherwise the logo stays,
 * and two quick taps on the logo reveal a version string.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.AdLeftMenuCloseRequest;
import me.papa.api.request.DailySpankRequest;
import me.papa.model.response.BaseListResponse;
import me.papa.api.request.FetchLeftMenuAdRequest;
import me.papa.listener.OnNavSelectedListener;
import me.papa.model.AdLeftBarItemInfo;
import me.papa.model.AdLeftBarResponse;
import me.papa.model.DailySpankInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.service.MessageStore;
import me.papa.service.PendingPostService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;

public class LeftFragment extends BaseFragment implements View.OnClickListener {
    private TextView userNameText;

    // items
    private TextView homeItem;
    private RelativeLayout userItem;
    TextView settingsItem;

    private RelativeLayout draftContainer;
    private TextView draftCountText;

    private TextView messageBadge;

    /**
     * Daily-topic image; stays INVISIBLE until LeftDailySpankCallbacks loads an image, and becomes
     * GONE when the topic list is empty.
     */
    PaImageView topicTagImage;
    PaImageView adImage;

    ImageView adCloseButton;

    ImageView logoView;

    TextView versionText;

    /**
     * Counts ACTION_DOWN events on the logo; VersionTapListener resets it to 0 on every second
     * tap, so between touches it holds 0 or 1.
     */
    int tapCount = 0;

    /**
     * Times in milliseconds of the first and second logo tap; both go back to 0 after each pair is
     * judged.
     */
    long firstTapTime = 0;
    long secondTapTime = 0;

    /**
     * Id of the first ad as a string, set by LeftAdCallbacks and sent by AdCloseListener when the
     * user closes the ad.
     */
    String adId;
    /**
     * Tag of the first daily topic, forwarded when the topic image is tapped; onClick drops the
     * tap while it is empty.
     */
    String topicTag;

    /**
     * Pixels the ad needs below the menu content (ad height plus x and y offsets), computed in
     * adFitsScreen; 0 means no ad has been measured yet and turns the height checks off.
     */
    int adHeightThreshold;

    private UserInfo currentUser;
    /**
     * Wall-clock time in ms of the last daily-topic request; 0 forces a fetch on the next
     * refreshAds.
     */
    private long lastRefreshTime;

    private OnNavSelectedListener navListener = null;

    /**
     * Becomes true once a daily topic has loaded; until then taps on the topic image are ignored
     * by onClick.
     */
    private boolean topicClickLocked = false;

    /**
     * Last ad response, kept so onClick can look up the first ad's tag and its matching daily
     * topic.
     */
    AdLeftBarResponse adResponse;

    /**
     * Unlike lastRefreshTime this is an expiry moment, response time plus ttl seconds, after which
     * ads may be fetched again.
     */
    long lastAdRefreshTime;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // No action bar configuration is supplied for the side menu.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen size is stored app-wide here; adFitsScreen and the fit checks in onCreateView and
        // refreshAds compare against PapaApplication.getScreenHeight().
        PapaApplication.setScreenWidth(ViewUtils.getScreenWidth(getActivity()));
        PapaApplication.setScreenHeight(ViewUtils.getScreenHeight(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnNavSelectedListener or this cast throws
        // ClassCastException; setOnNavSelectedListener can replace the listener later.
        this.navListener = (OnNavSelectedListener) activity;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // the topic tag only passes through while the lock is set
        if (id == R.id.button_topic_tag && !isTopicClickLock()) {
            return;
        }

        final Bundle args = new Bundle();
        // Every forwarded click carries its view id under this key; the home, user, settings and
        // draft entries carry nothing else.
        args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", id);

        // Without a listener the click is dropped entirely.
        if (this.navListener != null) {
            if (id == R.id.button_topic_tag) {
                if (TextUtils.isEmpty(this.topicTag)) {
                    // A topic tap with no loaded tag is swallowed rather than forwarded with an
                    // empty tag.
                    return;
                }

                args.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", this.topicTag);
            } else if (id == R.id.img_ad_left_bar) {
                // Looks for a daily topic whose tag equals the first ad's tag; a match lets the
                // destination show that topic's big image.
                final DailySpankInfo svo = getMatchingSpankInfo(this.adResponse);

                if (svo == null) {
                    if (!CollectionUtils.isEmpty(this.adResponse.getAds().getList())) {
                        // No matching topic: the ad is forwarded as if the topic menu item were
                        // tapped, overriding the view id with R.id.menu_item_topic and using the
                        // first ad's tag as the topic tag.
                        args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", R.id.menu_item_topic);
                        args.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", ((AdLeftBarItemInfo) this.adResponse.getAds()
                                .getList()
                                .get(0))
                                .getTag());
                    } else {
                        // Neither a matching topic nor any ad, so nothing is forwarded.
                        return;
                    }
                } else {
                    // Here the menu id stays R.id.img_ad_left_bar and the extras use the short
                    // keys big_image_url and tag instead of the topic-tag key.
                    args.putString("big_image_url", svo.getBigImageUrl());
                    args.putString("tag", svo.getTag());
                }
            }

            this.navListener.onNavSelected(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_left_nav, container, false);

        this.homeItem = (TextView) rootView.findViewById(R.id.label_home);
        this.homeItem.setOnClickListener(this);

        this.userItem = (RelativeLayout) rootView.findViewById(R.id.layout_user);
        this.userItem.setOnClickListener(this);

        this.userNameText = (TextView) rootView.findViewById(R.id.label_user);
        this.userNameText.setOnClickListener(this);

        this.settingsItem = (TextView) rootView.findViewById(R.id.label_settings);
        this.settingsItem.setOnClickListener(this);

        this.logoView = (ImageView) rootView.findViewById(R.id.img_logo);

        this.topicTagImage = (PaImageView) rootView.findViewById(R.id.button_topic_tag);
        this.topicTagImage.setOnClickListener(this);
        // The topic image, ad and close button start INVISIBLE so they keep their layout space
        // until the callbacks show them or make them GONE.
        this.topicTagImage.setVisibility(View.INVISIBLE);

        this.adImage = (PaImageView) rootView.findViewById(R.id.img_ad_left_bar);
        this.adImage.setVisibility(View.INVISIBLE);

        this.adCloseButton = (ImageView) rootView.findViewById(R.id.button_ad_left_bar_close);
        this.adCloseButton.setVisibility(View.INVISIBLE);

        this.versionText = (TextView) rootView.findViewById(R.id.text_version);
        this.messageBadge = (TextView) rootView.findViewById(R.id.mail_flag_number);

        this.draftContainer = (RelativeLayout) rootView.findViewById(R.id.draft_layout);
        this.draftCountText = (TextView) rootView.findViewById(R.id.draft_count);
        this.draftContainer.setOnClickListener(this);

        // The name is shown only for a signed-in user with a non-empty name; otherwise the
        // layout's default text stays.
        this.currentUser = AuthHelper.getInstance().getCurrentUser();

        if (this.currentUser != null && !TextUtils.isEmpty(this.currentUser.getName())) {
            this.userNameText.setText(this.currentUser.getName());
        }

        this.adImage.setOnClickListener(this);

        this.adCloseButton.setOnClickListener(new AdCloseListener(this));

        final String channel = Utils.getChannel();
        final String version = Utils.getVersionName();
        final String updateVersion = Utils.getUpdateVersion();

        // Joins version, update version and channel, e.g. version 3.1, update b2 and channel
        // market give "PaPa 3.1b2(market)".
        final String text = String.format("PaPa %s%s(%s)", version, updateVersion, channel);

        // Hidden until VersionTapListener sees two quick taps on the logo.
        this.versionText.setVisibility(View.GONE);

        this.logoView.setOnTouchListener(new VersionTapListener(this, text));

        // The draft row's visibility must be settled before the fit check below, since
        // getContentHeight counts that row only when it is visible.
        refreshDraftCount();

        // adHeightThreshold lives in the fragment from an earlier ad response, so a rebuilt view
        // re-applies the fit check; views are not laid out yet here, so getContentHeight uses its
        // dp estimate.
        if (this.adHeightThreshold != 0 &&
                PapaApplication.getScreenHeight() - getContentHeight() < this.adHeightThreshold) {
            this.adImage.setVisibility(View.GONE);

            this.logoView.setVisibility(View.VISIBLE);

            this.adCloseButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Sums the measured heights of the menu entries, counting the draft row only when it is
     * visible.
     */
    final int getContentHeight() {
        int height = this.homeItem.getHeight()
                + this.userItem.getHeight()
                + this.userNameText.getHeight()
                + (this.draftContainer.getVisibility() == View.VISIBLE
                ? this.draftContainer.getHeight()
                : 0)
                + this.settingsItem.getHeight()
                + this.topicTagImage.getHeight();

        // Before layout every height is 0, so an estimate is used: 52 dp per row plus 100 dp, with
        // 5 rows when drafts show and 4 otherwise, e.g. 5*52+100 = 360 dp or 4*52+100 = 308 dp.
        if (height == 0) {
            height = (int) ViewUtils.dpToPx(AppContext.getContext(),
                    (this.draftContainer.getVisibility() == View.VISIBLE ? 5 : 4) * 52 + 100);
        }

        return height;
    }

    /**
     * Returns early when the fragment is not attached, since the requests need getActivity and
     * getLoaderManager.
     */
    public final void refreshAds() {
        if (!isAdded()) {
            return;
        }

        boolean shouldRefreshDailySpanks = false;

        // daily spanks are fetched at most once every ten minutes
        if (System.currentTimeMillis() - this.lastRefreshTime > 10 * 60 * 1000
                || this.lastRefreshTime == 0) {
            shouldRefreshDailySpanks = true;
            // The time is recorded when the request is issued, not when it succeeds, so even a
            // failed fetch waits out the ten minutes.
            this.lastRefreshTime = System.currentTimeMillis();
        }

        if (shouldRefreshDailySpanks) {
            // Uses the subclass that supplies a cache file and reports that caching is needed.
            new CachedDailySpankRequest(this, getActivity(), getLoaderManager(),
                    new LeftDailySpankCallbacks(this, (byte) 0)).perform();
        }

        boolean shouldRefreshLeftBarAds = false;

        // Skips the ad fetch while now is at or before the expiry, e.g. a response with ttl 300 at
        // time T blocks fetches until T+300000 ms; an expiry of 0 means none is set, so the fetch
        // runs.
        if (System.currentTimeMillis() <= this.lastAdRefreshTime
                && this.lastAdRefreshTime != 0) {
            shouldRefreshLeftBarAds = false;
        } else {
            shouldRefreshLeftBarAds = true;
        }

        if (shouldRefreshLeftBarAds) {
            new FetchLeftMenuAdRequest(getActivity(), getLoaderManager(), new LeftAdCallbacks(this, (byte) 0)).perform();
        }

        // Re-applies the fit check with the current layout, since the draft row may have appeared
        // or vanished since the ad was placed.
        if (this.adHeightThreshold != 0 &&
                PapaApplication.getScreenHeight() - getContentHeight() < this.adHeightThreshold) {
            this.adImage.setVisibility(View.GONE);

            this.logoView.setVisibility(View.VISIBLE);

            this.adCloseButton.setVisibility(View.GONE);
        }
    }

    public final void refreshDraftCount() {

        // Can be called before onCreateView has found the views; then there is nothing to update.
        if (this.draftContainer == null || this.draftCountText == null) {
            return;
        }

        // Drafts and failed uploads both count toward the number shown.
        final List pendingPostList = PendingPostService.getDraftAndFailedPendingPostList();

        if (CollectionUtils.isEmpty(pendingPostList)) {
            draftContainer.setVisibility(View.GONE);
        } else {
            draftContainer.setVisibility(View.VISIBLE);

            // Counts above 99 are capped at the text 99, e.g. 150 pending posts show 99.
            draftCountText.setText(pendingPostList.size() > 99 ? "99" : String.valueOf(pendingPostList.size()));
        }
    }

    /**
     * Re-reads the signed-in user and the unread count; each view is null-checked, so this can run
     * before the view exists.
     */
    public final void refreshUserAndMessages() {
        this.currentUser = AuthHelper.getInstance().getCurrentUser();

        if (this.userNameText != null && this.currentUser != null && !TextUtils.isEmpty(this.currentUser.getName())) {
            this.userNameText.setText(this.currentUser.getName());
        }

        if (this.messageBadge != null) {
            // A count of 0 hides the badge; any other value is shown as its decimal text.
            if (MessageStore.fromContext(getActivity()).getLeftNum() == 0) {
                this.messageBadge.setVisibility(View.GONE);
            } else {
                this.messageBadge.setText(
                        new StringBuilder(String.valueOf(MessageStore.fromContext(getActivity()).getLeftNum())).toString());
                this.messageBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the version string revealed by the logo taps.
     */
    public final void hideVersionText() {
        if (this.versionText != null) {
            this.versionText.setVisibility(View.GONE);
        }
    }

    public boolean isTopicClickLock() {
        return this.topicClickLocked;
    }

    public void setOnNavSelectedListener(OnNavSelectedListener navListener) {
        this.navListener = navListener;
    }

    public void setTopicClickLock(boolean locked) {
        this.topicClickLocked = locked;
    }

    /**
     * True only when the response, its ads wrapper and a non-empty ad list all exist; the helpers
     * below read index 0 without further checks, so this check comes first.
     */
    static boolean hasAds(AdLeftBarResponse response) {
        return response != null && response.getAds() != null && !CollectionUtils.isEmpty(response.getAds().getList());
    }

    // sizes and places the ad image and its close button from the first ad's dp values
    static void layoutAdViews(LeftFragment fragment, AdLeftBarResponse response) {
        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Each dp value is converted to pixels separately and truncated to int.
        adParams.width = (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getWidth());
        adParams.height = (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getHeight());
        // With BOTTOM gravity, x becomes the left margin and y the bottom margin, so y lifts the
        // ad above the bottom edge.
        adParams.setMargins((int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getX()), 0, 0,
                (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getY()));
        adParams.gravity = Gravity.BOTTOM;
        fragment.adImage.setLayoutParams(adParams);

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The close button is placed the same way from its own xx and xy offsets, independently of
        // the ad's size.
        closeParams.setMargins((int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getXx()), 0, 0,
                (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getXy()));
        closeParams.gravity = Gravity.BOTTOM;
        fragment.adCloseButton.setLayoutParams(closeParams);
    }

    /**
     * Stores the space the ad needs in adHeightThreshold as pixels of height + x + y, then
     * compares it with the free space. Example at density 2: height 100, x 10, y 20 dp give
     * 200+20+40 = 260 px; with screen 1920 and content 800 px, 1120 >= 260, so the ad fits.
     */
    static boolean adFitsScreen(LeftFragment fragment, AdLeftBarResponse response) {
        int height = (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getHeight())
                + (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getX());
        fragment.adHeightThreshold = (int) ViewUtils.dpToPx(AppContext.getContext(),
                ((AdLeftBarItemInfo) response.getAds().getList().get(0)).getY()) + height;
        return PapaApplication.getScreenHeight() - fragment.getContentHeight() >= fragment.adHeightThreshold;
    }

    /**
     * Removes the topic entry and switches the settings row's background to left_nav_settings_bg.
     */
    static void hideTopicTagImage(LeftFragment fragment) {
        fragment.topicTagImage.setVisibility(View.GONE);
        fragment.settingsItem.setBackgroundResource(R.drawable.left_nav_settings_bg);
    }

    /**
     * Returns the daily topic from the response's stags list whose tag equals the first ad's tag,
     * taking the first match. Returns null when any part is missing, the ad has no tag, or nothing
     * matches.
     */
    private static DailySpankInfo getMatchingSpankInfo(final AdLeftBarResponse svo) {
        if (svo == null || svo.getAds() == null || svo.getAds().getList() == null) {
            return null;
        }

        if (CollectionUtils.isEmpty(svo.getAds().getList())) {
            return null;
        }


        final String tag = ((AdLeftBarItemInfo) svo.getAds().getList().get(0)).getTag();

        final LooseListResponse dailySpankResponse = svo.getStags();

        if (dailySpankResponse == null) {
            return null;
        }

        if (tag == null) {
            return null;
        }

        final List list = dailySpankResponse.getList();

        for (int i = 0; i < list.size(); i++) {
            final DailySpankInfo spankSvo = (DailySpankInfo) list.get(i);

            if (StringUtils.equals(spankSvo.getTag(), tag)) {
                return spankSvo;
            }
        }

        return null;
    }

    /**
     * The left-bar ads: the first one shows in the free space under the menu (otherwise the logo
     * stays), with its close button when the ad allows it. The next fetch waits for the ads'
     * lifetime (ttl, in seconds).
     */
    private static final class LeftAdCallbacks extends AbstractStreamingApiCallbacks<AdLeftBarResponse> {
        private final LeftFragment fragment;

        LeftAdCallbacks(LeftFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(AdLeftBarResponse response) {
            // Returns early if the fragment is detached or its view was never built.
            if (fragment.getActivity() == null || fragment.adImage == null) {
                return;
            }
            // Stored even when it holds no ads, so onClick always sees the latest ad list.
            fragment.adResponse = response;
            if (response != null) {
                // ttl is in seconds; multiplying by 1000L keeps the math in long. A null response
                // leaves the previous expiry in place.
                fragment.lastAdRefreshTime = System.currentTimeMillis() + response.getTtl() * 1000L;
            }
            if (hasAds(response)) {
                AdLeftBarItemInfo ad = (AdLeftBarItemInfo) response.getAds().getList().get(0);
                // Remembered for the close request sent by AdCloseListener.
                fragment.adId = String.valueOf(ad.getId());
                layoutAdViews(fragment, response);
                // layoutAdViews runs first, so the views are sized even if the ad is then hidden;
                // adFitsScreen also updates adHeightThreshold for later fit checks.
                if (adFitsScreen(fragment, response)) {
                    fragment.adImage.setUrl(ad.getImage());
                    fragment.adImage.setVisibility(View.VISIBLE);
                    // The close button appears only when the ad allows closing.
                    fragment.adCloseButton.setVisibility(ad.getClose() ? View.VISIBLE : View.GONE);
                    fragment.logoView.setVisibility(View.GONE);
                    return;
                }
            }
            // Fallback for no ads or not enough room: ad and close button go away and the logo
            // returns.
            fragment.adImage.setVisibility(View.GONE);
            fragment.adCloseButton.setVisibility(View.GONE);
            fragment.logoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The daily topic: the first one's image is shown as the topic entry of the menu and can be
     * tapped; without one the entry goes away.
     */
    private static final class LeftDailySpankCallbacks extends AbstractApiCallbacks<BaseListResponse<DailySpankInfo>> {
        private final LeftFragment fragment;

        LeftDailySpankCallbacks(LeftFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(BaseListResponse<DailySpankInfo> response) {
            // Same guard as the ad callback: nothing to update without an activity or a built
            // view.
            if (fragment.getActivity() == null || fragment.topicTagImage == null) {
                return;
            }
            // A null response or a null list wrapper counts as empty.
            List<DailySpankInfo> list = response != null && response.getLooseListResponse() != null
                    ? response.getLooseListResponse().getList() : null;
            if (CollectionUtils.isEmpty(list)) {
                hideTopicTagImage(fragment);
                return;
            }
            // Only the first topic is used.
            DailySpankInfo daily = list.get(0);
            fragment.topicTag = daily.getTag();
            fragment.topicTagImage.setUrl(daily.getDailySpankImageUrl());
            fragment.topicTagImage.setVisibility(View.VISIBLE);
            // Opens the lock so onClick starts forwarding taps on the topic image.
            fragment.setTopicClickLock(true);
        }
    }

    static final class AdCloseListener implements View.OnClickListener {
        final LeftFragment fragment;

        AdCloseListener(LeftFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Hides the ad at once, then reports the close to the server with the ad id remembered
            // from the last ad response.
            fragment.adCloseButton.setVisibility(View.GONE);
            fragment.adImage.setVisibility(View.GONE);

            fragment.logoView.setVisibility(View.VISIBLE);

            (new AdLeftMenuCloseRequest(fragment.getActivity(), fragment.getLoaderManager())).submitWithId(fragment.adId);
        }
    }

    static final class CachedDailySpankRequest extends DailySpankRequest {
        private File cacheFile;

        final LeftFragment fragment;

        CachedDailySpankRequest(LeftFragment fragment, Context context, LoaderManager loaderManager, AbstractApiCallbacks callbacks) {
            super(context, loaderManager, callbacks);

            this.fragment = fragment;
        }

        @Override
        public final File getCacheFile() {
            // The file is created once under the context's cache directory and reused for later
            // calls on this request.
            if (cacheFile == null) {
                cacheFile = new File(getContext().getCacheDir(), "dailyspanklist_v2.json");
            }

            return cacheFile;
        }

        @Override
        public final boolean isNeedCache() {
            // Always asks the base request to use the cache file.
            return true;
        }
    }

    static final class VersionTapListener implements View.OnTouchListener {
        final LeftFragment fragment;
        private final String versionText;

        VersionTapListener(LeftFragment fragment, String versionText) {
            this.fragment = fragment;
            this.versionText = versionText;
        }

        // two taps within a second reveal the version text
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN counts as a tap; other events are ignored but still consumed, since
            // the method always returns true.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fragment.tapCount = fragment.tapCount + 1;

                if (fragment.tapCount == 1) {
                    fragment.firstTapTime = System.currentTimeMillis();
                } else if (fragment.tapCount == 2) {
                    fragment.secondTapTime = System.currentTimeMillis();

                    // Example: taps at 0 and 700 ms show the text; taps at 0 and 1500 ms do not,
                    // and because the counter resets either way, the third tap starts a new pair.
                    if (fragment.secondTapTime - fragment.firstTapTime < 1000L) {
                        fragment.versionText.setVisibility(View.VISIBLE);
                        fragment.versionText.setText((new StringBuilder("(\u00b0\u25b3\u00b0) v-")).append(versionText).toString());
                    }

                    fragment.tapCount = 0;
                    fragment.firstTapTime = 0L;
                    fragment.secondTapTime = 0L;
                }
            }

            return true;
        }
    }
}
