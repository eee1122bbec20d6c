/*
 * Hosts the home feed: a four-page pager (offline page 0, timeline 1, discovery 2, nearby 3) with
 * a tab indicator, two message slots with pending counts, a now-playing track panel, one-time
 * guide overlays and account-binding dialogs. onCreateView builds the pager and tabs, then decides
 * which binding dialog to show and whether to fetch ads. onResume restores badges from
 * MessageStore and registers four local broadcast receivers plus play-state and unread listeners;
 * onPause removes them all again. Count requests flow through CountRequestCallback into
 * MessageStore and the badges, then start a latest-message request whose callback fills one slot.
 * The static showOffline flag, set from the database and by the offline page's callback, decides
 * whether page 0 is hidden, and refreshPagerPosition realigns pager and indicator with it.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.adapter.HolderPagerAdapter;
import me.papa.api.request.CountRequest;
import me.papa.api.AbstractApiCallbacks;
import me.papa.model.CountInfo;
import me.papa.model.response.AdTimelineResponse;
import me.papa.api.request.FetchTimeLineAdRequest;
import me.papa.api.request.LatestMessageRequest;
import me.papa.audio.AudioProgressStore;
import me.papa.database.MySqlLiteDataBase;
import me.papa.audio.controller.OfflineIconController;
import me.papa.listener.OnNavSelectedListener;
import me.papa.model.FeedInfo;
import me.papa.model.LatestMessage;
import me.papa.model.MessageInfo;
import me.papa.model.PlayAudioInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.service.ActionBarService;
import me.papa.service.AudioPlayControler;
import me.papa.utils.AudioHelper;
import me.papa.service.AuthHelper;
import me.papa.service.MessageStore;
import me.papa.service.WebTemplateFetcherService;
import me.papa.activity.FriendshipActivity;
import me.papa.utils.FragmentUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.HolderViewPager;
import me.papa.widget.image.PaImageView;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.SpectrumView;
import me.papa.widget.ViewPagerIndicator;

public class FeedHolderFragment extends BaseFragment {
    String tag = "FeedHolderFragment";
    private ImageView firstGuideImage;
    private ImageView friendsGuideImage;
    /**
     * Guide overlays are inflated lazily in onResume; a ViewStub can be inflated only once, hence
     * the matching inflated flags below.
     */
    ViewStub publisherGuideStub;
    ViewStub friendsGuideStub;
    /**
     * Badge inside the timeline tab view; it is hidden when the view is created and again by the
     * hide-count broadcast.
     */
    TextView newFeedBadge;
    /**
     * Custom pager that also records the current index and can hide its first page when there are
     * no downloads.
     */
    HolderViewPager pager;
    /**
     * Its measured height is the base for the pager height computed in adjustPageHeight.
     */
    private FrameLayout pageContainer;

    /**
     * Unread count badge on the offline tab, maintained by refreshUnreadBadge.
     */
    private TextView offlineUnreadView;
    PaImageView trackImage;
    TextView trackName;
    TextView trackTime;
    SpectrumView spectrumView;
    ProgressBar trackProgress;
    /**
     * Its tag holds the post id of the track last shown, which the click listener uses to open the
     * detail screen.
     */
    View trackPanel;

    /**
     * True from the start of a slide-in until hideTrackPanel or onDestroyView; the delayed height
     * adjustment checks it, so a hide that comes first cancels that adjustment.
     */
    boolean trackPanelAnimating;
    TextView timelineTab;
    TextView offlineTab;
    TextView discoveryTab;
    TextView nearbyTab;
    private ViewPagerIndicator pagerIndicator;
    protected LinearLayout leftMessageLayout;
    protected LinearLayout rightMessageLayout;
    protected TextView leftCountView;
    protected TextView rightCountView;
    private PaImageView leftMessageIcon;
    private PaImageView rightMessageIcon;
    private TextView leftMessageText;
    private TextView rightMessageText;
    /**
     * Created on first use by getPageAdapter, so the pager and the page-change code share one
     * adapter.
     */
    private FeedPageAdapter pageAdapter;
    UserInfo currentUser;
    /**
     * Shared store for left and right counts, the latest message per slot and the time of the last
     * count request; obtained in onCreateView.
     */
    MessageStore messageStore;
    /**
     * The player of the older screens, taken in onCreate.
     */
    AudioPlayControler playController;
    /**
     * Keeps onResume from inflating the first-use guide stub a second time, which a ViewStub does
     * not allow.
     */
    private boolean firstGuideInflated;

    private boolean friendsGuideInflated;
    /**
     * Recomputed on every refreshCountIfStale call; true means the 20-second window has passed.
     */
    private boolean needCountRefresh;

    /**
     * Static, so its value is shared across instances and outlives this fragment; when false, page
     * 0 is hidden and the indicator uses offset 1.
     */
    static boolean showOffline = false;
    /**
     * Static counter that this class only zeroes, when the hide-count broadcast arrives.
     */
    static int pendingCount;
    /**
     * Index of the selected page, 0 to 3; it defaults to the timeline and can be set through the
     * "pager_pager_position" argument.
     */
    int currentPage = 1;
    /**
     * Set only when the host activity implements the interface; while it is null the Weibo
     * dialog's positive button does nothing.
     */
    OnNavSelectedListener navSelectedListener = null;

    /**
     * Set and cleared by CountRequestCallback around each request so refreshCountIfStale does not
     * start a second one while one is running.
     */
    boolean countLoading;

    /**
     * Becomes true once a latest-message response arrives; CountRequestCallback resets it when new
     * counts come in, so requestLatestMessage can fire again.
     */
    boolean latestRequestDone;

    /**
     * Registered in onResume for "me.papa.feed_new_message"; it goes through the 20-second
     * throttle instead of requesting directly.
     */
    private BroadcastReceiver newFeedReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            refreshCountIfStale();
        }
    };


    /**
     * Unlike newFeedReceiver, this sends a count request at once, without the time window or the
     * countLoading check.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the fragment is detached; without an activity no
            // request is made.
            if (getActivity() != null && getLoaderManager() != null) {
                new CountRequest(getActivity(), getLoaderManager(), new CountRequestCallback(FeedHolderFragment.this))
                        .perform(Preferences.getInstance(AppContext.getContext()).getLatestFeedId());
            }
        }
    };

    /**
     * After a publish finishes, the pager jumps to the timeline page.
     */
    private BroadcastReceiver finishPublishReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            pager.setCurrentItem(1);

        }
    };

    /**
     * Clears the timeline badge and the static pending count together so they stay in step.
     */
    private BroadcastReceiver hideCountReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            newFeedBadge.setVisibility(View.GONE);
            pendingCount = 0;

        }
    };

    /**
     * Installed only between onResume and onPause; each view change is queued with handler.post
     * instead of being made inside the callback.
     */
    private AudioPlayControler.PlayStateChange playStateListener = new AudioPlayControler.PlayStateChange() {
        @Override
        public final void onPlayTimeChanged(int progress) {
            // Progress ticks are applied only once the views have been bound.
            if (trackProgress != null) {
                trackProgress.setProgress(progress);

            }
        }

        @Override
        public final void onPlayStateChanged(final PlayAudioInfo info, AudioHelper.State state) {
            // Nothing is done before onCreateView has bound the track panel.
            if (trackPanel != null) {
                // A null info means there is no active track, so the panel is hidden whatever the
                // state.
                if (info == null) {
                    spectrumView.stop();
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            hideTrackPanel();
                            spectrumView.stop();
                        }
                    });

                } else {
                    if (currentPage == 0 && state != AudioHelper.State.Preparing) {
                        ((OfflineFragment) getPageAdapter().getItem(0)).clearItems();


                    }
                    // Paused and Preparing show the panel with the spectrum stopped, Playing shows
                    // it with the spectrum running, and Stopped hides it; other states change
                    // nothing.
                    if (state == AudioHelper.State.Paused) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                spectrumView.stop();
                                showTrackPanel(info);
                            }
                        });

                    } else if (state == AudioHelper.State.Stopped) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                hideTrackPanel();
                                spectrumView.stop();
                            }
                        });

                    } else if (state == AudioHelper.State.Preparing) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                spectrumView.stop();
                                showTrackPanel(info);
                            }
                        });


                    } else if (state == AudioHelper.State.Playing) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                spectrumView.start();
                                showTrackPanel(info);
                            }
                        });

                    }
                }

            }
        }


    };

    /**
     * Tab views in page order (offline, timeline, discovery, nearby); the indicator gets the whole
     * array along with an offset that skips the first one when it is hidden.
     */
    private View[] tabViews = new View[4];

    // Updates the pending count badges and adds newly gained followers to the current user.
    void showPendingCounts(int followerDelta, int leftNum, int rightNum) {
        // A zero count leaves its badge as it is instead of hiding it.
        if (leftNum != 0) {
            leftCountView.setText("" + leftNum);
            leftCountView.setVisibility(View.VISIBLE);
        }
        if (rightNum != 0) {
            rightCountView.setText("" + rightNum);
            rightCountView.setVisibility(View.VISIBLE);
        }
        // The follower delta is added to the cached user; for example, 120 followers plus a delta
        // of 3 become 123.
        if (followerDelta != 0 && currentUser != null) {
            currentUser.setFollowerCount(currentUser.getFollowerCount() + followerDelta);
        }
    }

    // Message and comment types go to the left slot, suggestions and followers to the right one.
    void showLatestMessage(LatestMessage message) {
        // Types are compared without regard to case; a type that is in neither list is ignored,
        // and the store is left unchanged.
        String type = message.getType();
        if (!StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeAt.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeAudioComment.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeLike.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeRecommend.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeTextComment.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypePm.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeTag.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeBlockPostOnTag.getValue())
                && !StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypePlainText.getValue())) {
            if (StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeSuggest.getValue())
                    || StringUtils.equalsIgnoreCase(type, MessageInfo.MessageType.MessageTypeFollower.getValue())) {
                // Storing one slot's message removes the other slot's, so the store holds at most
                // one latest message, and onResume shows at most that one.
                showRightMessage(message);
                messageStore.put("messagestore_right_message", message);
                messageStore.remove("messagestore_left_message");
            }
        } else {
            showLeftMessage(message);
            messageStore.put("messagestore_left_message", message);
            messageStore.remove("messagestore_right_message");
        }
    }

    /**
     * Fills the panel from info and the controller's progress, and runs the slide-in only when the
     * panel is not yet visible.
     */
    private void showTrackPanel(PlayAudioInfo info) {
        // The bar's max comes from the active post's length and its position from the pause
        // progress, so a paused track reopens at the same spot.
        trackProgress.setMax(playController.getActivePostMaxLength());
        trackProgress.setProgress(playController.getPausePostProgress());
        trackImage.setUrl(info.getFeedTinyImage());
        trackPanel.setTag(info.getPostId());
        trackName.setText(info.getName());
        // Text reads as the formatted time, then " / ", then the formatted audio length.
        trackTime.setText(new StringBuilder(String.valueOf(Utils.formatTime(info.getTime(), AppContext.getContext())))
                .append(" / ").append(Utils.formatDuration(info.getAudioInfo().getLength())).toString());

        if (trackPanel.getVisibility() != View.VISIBLE) {
            // If the flag is still set while the panel is not visible, the animation is skipped:
            // the panel is shown and the pager is shrunk at once.
            if (trackPanelAnimating) {
                trackPanel.clearAnimation();
                trackPanel.setVisibility(View.VISIBLE);
                adjustPageHeight(ViewUtils.getDimensionPixelSize(AppContext.getContext(), R.dimen.track_panel_height));


            } else {

                // The flag is set before the delayed runnable is queued, so a hide within the 500
                // ms clears it and stops that runnable from shrinking the pager.
                trackPanelAnimating = true;
                trackPanel.setVisibility(View.VISIBLE);

                Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                // fillAfter keeps the panel where the slide-in ends instead of snapping back.
                slideDown.setFillAfter(true);
                trackPanel.clearAnimation();
                trackPanel.setAnimation(slideDown);
                // The pager is shrunk by the panel height only after 500 ms, once the slide has
                // had time to run, and only if no hide came in between.
                trackPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (trackPanelAnimating) {
                            adjustPageHeight(ViewUtils.getDimensionPixelSize(AppContext.getContext(), R.dimen.track_panel_height));
                        }
                    }
                }, 500L);


            }
        }
    }

    /**
     * Removes the panel and gives the pager its full height back; the slide-out path waits 500 ms
     * before setting GONE so the animation stays visible.
     */
    private void hideTrackPanel() {
        if (trackPanel.getVisibility() != View.GONE) {
            if (trackPanelAnimating) {
                trackPanelAnimating = false;
                Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                slideUp.setFillAfter(true);
                trackPanel.clearAnimation();
                trackPanel.startAnimation(slideUp);
                trackPanel.postDelayed(new Runnable() {

                    @Override
                    public final void run() {
                        trackPanel.setVisibility(View.GONE);

                    }
                }, 500L);
                // The height is restored right away, not after the delay, so the pager grows while
                // the panel slides out.
                adjustPageHeight(0);

            } else {
                // With no slide-in recorded, the panel is dropped at once without animation.
                trackPanel.clearAnimation();
                trackPanel.setVisibility(View.GONE);

                adjustPageHeight(0);
            }

        }
    }

    /**
     * Only one slot is visible at a time, so showing the left one hides the right one.
     */
    private void showLeftMessage(LatestMessage nearbyMessage) {
        leftMessageLayout.setVisibility(View.VISIBLE);
        rightMessageLayout.setVisibility(View.GONE);
        leftMessageIcon.setUrl(nearbyMessage.getIcon());
        leftMessageText.setText(nearbyMessage.getContent());

    }

    /**
     * Mirror of showLeftMessage for the right slot, which hides the left one.
     */
    private void showRightMessage(LatestMessage friendMessage) {
        rightMessageLayout.setVisibility(View.VISIBLE);
        leftMessageLayout.setVisibility(View.GONE);
        rightMessageIcon.setUrl(friendMessage.getIcon());
        rightMessageText.setText(friendMessage.getContent());


    }

    @Override
    protected final boolean needPublisher() {
        return true;
    }

    /**
     * The action bar is configured once the activity exists; the count refresh is skipped while
     * the stored latest feed id equals "0".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarService.getInstance(getActivity()).configure(getActionBarConfigurer());
        if (!StringUtils.equals(Preferences.getInstance(AppContext.getContext()).getLatestFeedId(), "0")) {
            refreshCountIfStale();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((Boolean) true) {
            // Every result goes to the publisher helper together with the host activity.
            getPublisherHelper().onActivityResult(requestCode, resultCode, data, getActivity());
        }

    }

    /**
     * The listener is taken from the activity only when that activity implements
     * OnNavSelectedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnNavSelectedListener) {
            navSelectedListener = (OnNavSelectedListener) activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller and current user are read once here; the user's follower and following
        // counts are used later by the badges, guides and dialogs.
        playController = AudioPlayControler.fromContext(getActivity());
        currentUser = AuthHelper.getInstance().getCurrentUser();
        // Page index from arguments, defaulting to 1 (timeline); onCreateView pushes it up to 1
        // again when page 0 is hidden.
        currentPage = (getArguments() != null) ? getArguments().getInt("pager_pager_position", 1) : 1;
        needCountRefresh = true;
        // Web templates are prefetched each time the fragment is created.
        WebTemplateFetcherService.prefetchTemplates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_holder, container, false);
        initBaseView(view);
        this.pageContainer = (FrameLayout) view.findViewById(R.id.pager_container);
        this.pager = (HolderViewPager) view.findViewById(R.id.pager);
        this.pagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.pager_indicator);
        this.leftMessageLayout = (LinearLayout) view.findViewById(R.id.message_left_text_layout);
        this.rightMessageLayout = (LinearLayout) view.findViewById(R.id.message_right_text_layout);
        this.leftMessageIcon = (PaImageView) view.findViewById(R.id.message_left_icon_image);
        this.leftMessageText = (TextView) view.findViewById(R.id.message_left_text_view);
        this.leftCountView = (TextView) view.findViewById(R.id.message_left_pending_count_view);
        this.rightCountView = (TextView) view.findViewById(R.id.message_right_pending_count_view);
        this.rightMessageIcon = (PaImageView) view.findViewById(R.id.message_right_icon_image);
        this.rightMessageText = (TextView) view.findViewById(R.id.message_right_text_view);
        this.publisherGuideStub = (ViewStub) view.findViewById(R.id.first_guide);
        this.friendsGuideStub = (ViewStub) view.findViewById(R.id.friends_guide);
        // The store is fetched here, before the click listeners and dialogs below read from it.
        messageStore = MessageStore.fromContext(AppContext.getContext());
        // Whether downloads exist decides, before the tabs are built, if page 0 is shown.
        showOffline = MySqlLiteDataBase.getInstance(AppContext.getContext()).hasDownloads();

        // The adapter is set before the indicator binds to the pager.
        pager.setAdapter(getPageAdapter());
        // Tab views are inflated without a parent because the indicator takes ownership of them.
        View offlineTabView = inflater.inflate(R.layout.tab_feed_offline, null);
        View timelineTabView = inflater.inflate(R.layout.tab_feed_timeline, null);
        View fragment_discovery = inflater.inflate(R.layout.tab_feed_discovery, null);
        View nearbyView = inflater.inflate(R.layout.tab_feed_nearby, null);
        this.offlineTab = (TextView) offlineTabView.findViewById(R.id.offline_tab);
        offlineUnreadView = (TextView) offlineTabView.findViewById(R.id.offline_unread_view);
        this.timelineTab = (TextView) timelineTabView.findViewById(R.id.timeline);
        this.newFeedBadge = (TextView) timelineTabView.findViewById(R.id.new_feed_count);
        this.discoveryTab = (TextView) fragment_discovery.findViewById(R.id.recommend);
        this.nearbyTab = (TextView) nearbyView.findViewById(R.id.nearby_tab);
        // Selected tab text is black and the others gray, matching currentPage.
        offlineTab.setTextColor(currentPage == 0 ? Color.BLACK : Color.GRAY);
        timelineTab.setTextColor(currentPage == 1 ? Color.BLACK : Color.GRAY);
        newFeedBadge.setVisibility(View.GONE);

        discoveryTab.setTextColor(currentPage == 2 ? Color.BLACK : Color.GRAY);
        nearbyTab.setTextColor(currentPage == 3 ? Color.BLACK : Color.GRAY);
        this.tabViews[0] = offlineTabView;
        this.tabViews[1] = timelineTabView;
        this.tabViews[2] = fragment_discovery;
        this.tabViews[3] = nearbyView;
        // The offset is 0 when the offline tab is shown and 1 when it is hidden; for example, with
        // no downloads and currentPage 1 the tabs start at the timeline.
        this.pagerIndicator.setTabs(this.tabViews, this.currentPage, showOffline ? 0 : 1);

        this.pagerIndicator.setViewPager(pager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Selecting page 0 while it is hidden bounces back to page 1 without updating
                // colors or currentPage.
                if (!showOffline && arg0 == 0) {
                    pager.setCurrentItem(1);
                } else {
                    // The pager records the accepted index before the per-page work runs.
                    pager.setCurrentIndex(arg0);
                    switch (arg0) {
                        case 0:

                            offlineTab.setTextColor(Color.BLACK);
                            timelineTab.setTextColor(Color.GRAY);
                            discoveryTab.setTextColor(Color.GRAY);
                            nearbyTab.setTextColor(Color.GRAY);
                            // The adapter returns the fragment at this position; the offline page
                            // reloads its first page each time it is selected.
                            Fragment offFragment = (Fragment) getPageAdapter().instantiateItem(pager, arg0);
                            if (offFragment != null && offFragment instanceof OfflineFragment) {
                                ((OfflineFragment) offFragment).reloadFirstPage();
                            }
                            break;
                        case 1:

                            offlineTab.setTextColor(Color.GRAY);
                            timelineTab.setTextColor(Color.BLACK);
                            discoveryTab.setTextColor(Color.GRAY);
                            nearbyTab.setTextColor(Color.GRAY);
                            // Selecting the timeline refreshes the offline icon state.
                            OfflineIconController.getInstance().refreshInfos(getActivity());
                            break;
                        case 2:

                            offlineTab.setTextColor(Color.GRAY);
                            timelineTab.setTextColor(Color.GRAY);
                            discoveryTab.setTextColor(Color.BLACK);
                            nearbyTab.setTextColor(Color.GRAY);

                            // Discovery and nearby pages get their onSelected hook on each
                            // selection.
                            Fragment f = (Fragment) getPageAdapter().instantiateItem(pager, arg0);
                            if (f != null && f instanceof DiscoveryFragment) {
                                ((DiscoveryFragment) f).onSelected();
                            }
                            break;
                        case 3:

                            offlineTab.setTextColor(Color.GRAY);
                            timelineTab.setTextColor(Color.GRAY);
                            discoveryTab.setTextColor(Color.GRAY);
                            nearbyTab.setTextColor(Color.BLACK);
                            Fragment nearbyFragment = (Fragment) getPageAdapter().instantiateItem(pager, arg0);
                            if (nearbyFragment != null && nearbyFragment instanceof NearbyFragment) {
                                ((NearbyFragment) nearbyFragment).onSelected();
                            }
                            break;
                    }

                    // Updated only for accepted pages, so the bounce from a hidden page 0 leaves
                    // it unchanged.
                    currentPage = arg0;
                }
            }
        });

        // Without downloads a start page of 0 or below is moved to 1 before the first page is
        // hidden.
        if (!showOffline) {
            if (this.currentPage <= 0) {
                this.currentPage = 1;
            }
            this.pager.setCurrentItem(currentPage);
            this.pager.setHideFirsPage(true);
        } else {
            this.pager.setCurrentItem(currentPage);
        }
        // Tapping the tab that is already selected scrolls that page to the top; pages that are
        // not feed or discovery fragments ignore it.
        this.pagerIndicator.setOnCurrentTabClickListener(new ViewPagerIndicator.OnCurrentTabClickListener() {


            @Override
            public void onCurrentTabClick(int index) {


                FeedPageAdapter feedPageAdapter = (FeedPageAdapter) pager.getAdapter();
                Fragment f = (Fragment) feedPageAdapter.instantiateItem(pager, index);
                if (f instanceof BaseFeedFragment) {
                    ((BaseFeedFragment) f).scrollToTop();
                } else if (f instanceof DiscoveryFragment) {
                    ((DiscoveryFragment) f).scrollToTop();
                }

            }
        });
        // Slots and counts start hidden; onResume or a count response makes them visible.
        this.leftMessageLayout.setVisibility(View.GONE);
        this.rightMessageLayout.setVisibility(View.GONE);
        this.leftCountView.setVisibility(View.GONE);
        this.rightCountView.setVisibility(View.GONE);
        // The left slot opens the message holder; for a private message it passes page position 1,
        // otherwise no arguments. With no stored message nothing happens.
        this.leftMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LatestMessage nearMessage = (LatestMessage) messageStore.get("messagestore_left_message");
                if (nearMessage != null) {
                    if (StringUtils.equals(nearMessage.getType(), MessageInfo.MessageType.MessageTypePm.getValue())) {
                        Bundle args = new Bundle();
                        args.putInt("pager_pager_position", 1);
                        FragmentUtils.addFragment(getFragmentManager(), new MessageHolderFragment(), args);
                    } else {
                        FragmentUtils.addFragment(getFragmentManager(), new MessageHolderFragment(), null);
                    }
                }

            }
        });
        // The right slot opens the friendship screen on page 2 for suggestions and page 1 for
        // followers; other types do nothing.
        this.rightMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LatestMessage friendMessage = (LatestMessage) messageStore.get("messagestore_right_message");
                if (friendMessage != null) {
                    if (StringUtils.equals(friendMessage.getType(), MessageInfo.MessageType.MessageTypeSuggest.getValue())) {
                        FriendshipActivity.start(getActivity(), 2);

                    } else if (StringUtils.equals(friendMessage.getType(), MessageInfo.MessageType.MessageTypeFollower.getValue())) {
                        FriendshipActivity.start(getActivity(), 1);
                    }
                }


            }
        });
        int isFirst = Preferences.getInstance(AppContext.getContext()).getGuideFirst();
        int isGuide = Preferences.getInstance(AppContext.getContext()).getGuideFriends();
        // Binding dialogs show only when the first-use guide is not pending, and the friends guide
        // is not pending or the user follows 10 or more accounts (or there is no user).
        if (isFirst != 1 && (isGuide != 1 || currentUser == null || currentUser.getFollowingCount() >= 10)) {
            // At most one binding dialog appears per view creation, and the Weibo dialog takes
            // precedence over the phone one.
            boolean showWeiboBinding = false;
            boolean showPhoneBinding = false;
            UserInfo user = currentUser;
            WeiboInfo weiboInfo = user != null && user.getExtra() != null && user.getExtra().getWeibo() != null ? user.getExtra().getWeibo() : null;
            // Weibo binding is offered only to users who did not register through Weibo, have
            // Weibo info in their extras, are not marked "Binded" and still have the recommend
            // flag set.
            if (currentUser != null && currentUser.getRegisterSource() != null && !StringUtils.equalsIgnoreCase(currentUser.getRegisterSource(), "Weibo") && weiboInfo != null) {
                boolean hasLinkSina = StringUtils.equals("Binded", Preferences.getInstance(AppContext.getContext()).getBindWeibo());
                showWeiboBinding = !hasLinkSina && Preferences.getInstance(AppContext.getContext()).getRecommendBindSina();
            }
            if (showWeiboBinding) {
                new PapaDialogBuilder(getActivity()).setTitle(R.string.bind_dialog_sina_title).setMessage(getString(R.string.recommend_bind_sina_message)).setPositiveButton(R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (navSelectedListener != null) {
                            Bundle args = new Bundle();
                            args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", R.id.menu_setting);
                            args.putBoolean("me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT", true);
                            navSelectedListener.onNavSelected(args);
                        }
                    }
                }).setNegativeButton(R.string.recommend_bind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
                // The flag is cleared as soon as the dialog is shown, so it is offered only once.
                Preferences.getInstance(AppContext.getContext()).saveRecommendBindSina(false);
            } else {
                user = currentUser;
                Object mobileInfo = user != null && user.getExtra() != null && user.getExtra().getMobile() != null ? user.getExtra().getMobile() : null;
                // The phone reminder applies only when the user has no mobile info and the
                // preference is not "Binded".
                if (mobileInfo == null && !StringUtils.equalsIgnoreCase(Preferences.getInstance(AppContext.getContext()).getBindMobile(), "Binded")) {
                    long timeStamp = Preferences.getInstance(AppContext.getContext()).getRegisterTime();
                    // remind one day after registering, otherwise once a week
                    if (timeStamp != 0L && System.currentTimeMillis() - timeStamp >= 86400000L
                            && Preferences.getInstance(AppContext.getContext()).getRemindBindMobileTime() == 0L) {
                        // Once 24 h (86,400,000 ms) have passed since registration, this shows
                        // until a reminder time is stored. After that the weekly check below
                        // applies.
                        showPhoneBinding = true;
                    } else {
                        // Reached less than a day after registration, or once a reminder time
                        // exists; example: registered 2 hours ago with no reminder stored, this
                        // saves now and shows nothing, then the dialog appears once 604,800,000 ms
                        // (7 days) have passed.
                        timeStamp = Preferences.getInstance(AppContext.getContext()).getRemindBindMobileTime();
                        if (timeStamp == 0L) {
                            Preferences.getInstance(AppContext.getContext()).saveRemindBindMobileTime(System.currentTimeMillis());
                        } else if (System.currentTimeMillis() - timeStamp >= 604800000L) {
                            showPhoneBinding = true;
                        }
                    }
                }
                if (showPhoneBinding) {
                    new PapaDialogBuilder(getActivity()).setTitle(R.string.bind_phone_title).setMessage(getString(R.string.recommend_bind_phone_message)).setPositiveButton(R.string.bind_dialog_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Accepting stores the reminder time, then opens the phone entry
                            // screen in a new activity with bind_source 6.
                            Preferences.getInstance(AppContext.getContext()).saveRemindBindMobileTime(System.currentTimeMillis());
                            Preferences.getInstance(AppContext.getContext()).saveRemindBindMobileTime(System.currentTimeMillis());
                            Bundle args = new Bundle();
                            args.putInt("bind_source", 6);
                            FragmentUtils.navigateToInNewActivity(getActivity(), new FillInPhoneNumberFragment(), args);
                        }
                    }).setNegativeButton(R.string.bind_phone_later, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining also stores the time, so the next reminder waits another 7
                            // days.
                            Preferences.getInstance(AppContext.getContext()).saveRemindBindMobileTime(System.currentTimeMillis());
                            Preferences.getInstance(AppContext.getContext()).saveRemindBindMobileTime(System.currentTimeMillis());
                        }
                    }).setCancelable(false).create().show();
                }
            }
        }
        // Ads are fetched once the stored timestamp has passed; AdRequestCallback moves it ttl
        // seconds into the future after each success.
        if (System.currentTimeMillis() > Variables.getFeedAdTimeStamp() || (Variables.getFeedAdTimeStamp() == 0L && !Preferences.getInstance(AppContext.getContext()).getTimelineAdFlag() && !Preferences.getInstance(AppContext.getContext()).getRecommendAdFlag())) {
            new FetchTimeLineAdRequest(getActivity(), getLoaderManager(), new AdRequestCallback(FeedHolderFragment.this)) {
                // Created on first use in the app cache directory, so repeated calls reuse one
                // File.
                private File cacheFile;

                @Override
                public final File getCacheFile() {
                    if (this.cacheFile == null) {
                        this.cacheFile = new File(getContext().getCacheDir(), "feed_ad_v2.json");
                    }
                    return this.cacheFile;
                }


                @Override
                public final boolean isNeedCache() {
                    return true;
                }
            }.perform();
        }
        // Track panel views are bound here, before onResume installs the play-state listener that
        // uses them.
        this.trackImage = (PaImageView) view.findViewById(R.id.track_image);
        this.trackName = (TextView) view.findViewById(R.id.track_name);
        this.trackTime = (TextView) view.findViewById(R.id.track_time);
        this.spectrumView = (SpectrumView) view.findViewById(R.id.spectrumView);

        this.trackProgress = (ProgressBar) view.findViewById(R.id.track_pregress);
        this.trackPanel = view.findViewById(R.id.track_panel);
        // Opens the post detail for the id stored in the tag; before any track has been shown the
        // tag is null and clicks are ignored.
        this.trackPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (v.getTag() != null) {
                    Bundle args = new Bundle();
                    args.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_ID", v.getTag().toString());
                    args.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_FEED_TYPE", FeedInfo.FeedType.FeedTypePost.getValue());
                    FragmentUtils.addFragment(getActivity().getSupportFragmentManager(), new FeedDetailFragment(), args);
                }
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a view created again does not treat its panel as mid-animation, and
        // pending delayed height changes see the flag as false.
        trackPanelAnimating = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the app flag, all four receivers, the play and unread listeners and
        // the spectrum are released in the same set.
        PapaApplication.setInFeedHolderPage(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newFeedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(hideCountReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishPublishReceiver);
        playController.setPlayStateChangeListener(null);
        spectrumView.pause();
        MySqlLiteDataBase.getInstance(AppContext.getContext()).setUnReadColumnCountChangeListener(null);
        hideKeyboard();

    }

    /**
     * Skips the request while latestRequestDone is true; only a count response with new items
     * resets it.
     */
    final void requestLatestMessage() {
        if (!latestRequestDone) {
            new LatestMessageRequest(getActivity(), getLoaderManager(), new LatestMessageCallback(this)).perform();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preference value 1 means the first-use guide is pending; it is set to 0 before
        // inflating, so the guide shows only once.
        final int guideFirst = Preferences.getInstance(getActivity()).getGuideFirst();
        if (guideFirst == 1 && !firstGuideInflated) {
            Preferences.getInstance(getActivity()).setGuideFirst(0);
            final View publisherGuideView = publisherGuideStub.inflate();
            firstGuideInflated = true;
            firstGuideImage = (ImageView) publisherGuideView.findViewById(R.id.first_guide_image);
            firstGuideImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Tapping the guide hides it and opens the publisher menu.
                    publisherGuideStub.setVisibility(View.GONE);
                    getPublisherHelper().showMenu(FeedHolderFragment.this);
                }
            });

        } else {
            boolean guideFriend = Preferences.getInstance(getActivity()).getGuideFriends() == 1;
            // The friends guide shows only after the first guide is done, while its preference is
            // 1 and the user follows fewer than 10 accounts; a tap stores 2 and opens the
            // friendship screen on page 0.
            if (guideFriend && guideFirst == 0 && !friendsGuideInflated && currentUser != null && currentUser.getFollowingCount() < 10) {
                final View friendsGuideView = friendsGuideStub.inflate();
                friendsGuideInflated = true;
                friendsGuideImage = (ImageView) friendsGuideView.findViewById(R.id.friends_guide_image);
                friendsGuideImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        friendsGuideStub.setVisibility(View.GONE);
                        Preferences.getInstance(getActivity()).setGuideFriends(2);
                        FriendshipActivity.start(getActivity(), 0);
                    }
                });

            }
        }

        // Logged-in users get their badges from the store; a slot whose message is missing
        // triggers a latest-message request instead.
        if (AuthHelper.getInstance().isLogined()) {
            if (messageStore.getLeftNum() == 0) {
                leftMessageLayout.setVisibility(View.GONE);
                leftCountView.setVisibility(View.GONE);


            } else {
                LatestMessage nearbyMessage = (LatestMessage) messageStore.get("messagestore_left_message");

                leftCountView.setVisibility(View.VISIBLE);
                leftCountView.setText(new StringBuilder(String.valueOf(messageStore.getLeftNum())).toString());

                if (nearbyMessage != null) {
                    showLeftMessage(nearbyMessage);
                } else {
                    requestLatestMessage();
                }
            }


            if (messageStore.getRightNum() == 0) {
                rightMessageLayout.setVisibility(View.GONE);
                rightCountView.setVisibility(View.GONE);


            } else {
                LatestMessage friendMessage = (LatestMessage) messageStore.get("messagestore_right_message");
                rightCountView.setText(new StringBuilder(String.valueOf(messageStore.getRightNum())).toString());
                rightCountView.setVisibility(View.VISIBLE);
                if (friendMessage != null) {
                    showRightMessage(friendMessage);

                } else {
                    requestLatestMessage();
                }

            }
        }


        // Receivers and listeners registered here are all removed again in onPause.
        PapaApplication.setInFeedHolderPage(true);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newFeedReceiver, new IntentFilter("me.papa.feed_new_message"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newMessageReceiver, new IntentFilter("me.papa.new_message"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(hideCountReceiver, new IntentFilter("me.papa.hide_timeline_count"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishPublishReceiver, new IntentFilter("me.papa.finish_publish"));
        spectrumView.resume();
        playController.setPlayStateChangeListener(playStateListener);
        MySqlLiteDataBase.getInstance(AppContext.getContext()).setUnReadColumnCountChangeListener(unReadListener);
        refreshUnreadBadge();
        // Downloads may have changed while paused, so the flag is read again and the tabs are
        // realigned without moving the pager.
        showOffline = MySqlLiteDataBase.getInstance(AppContext.getContext()).hasDownloads();
        refreshPagerPosition(false);
    }

    /**
     * Database callback that keeps the offline tab badge current while the fragment is resumed.
     */
    private MySqlLiteDataBase.UnReadColumnCountChangeListener unReadListener = new MySqlLiteDataBase.UnReadColumnCountChangeListener() {
        @Override
        public final void onUnReadCountChanged() {
            refreshUnreadBadge();
        }
    };

    final void refreshUnreadBadge() {
        // The badge shows only when offline progress info exists and the unread count is above 0;
        // otherwise it is hidden.
        if (AudioProgressStore.getInstance().getOffLineProgressInfo() != null) {
            int result = MySqlLiteDataBase.getInstance(AppContext.getContext()).getUnReadCount();
            if (result > 0) {
                offlineUnreadView.setText(String.valueOf(result));
                offlineUnreadView.setVisibility(View.VISIBLE);
            } else {
                offlineUnreadView.setVisibility(View.GONE);
            }
        } else {
            offlineUnreadView.setVisibility(View.GONE);
        }

    }

    /**
     * Realigns the indicator with showOffline, only while resumed; offset 1 means the first tab is
     * hidden. When immediate is true, the pager is moved to currentPage on the next idle pass.
     */
    private void refreshPagerPosition(final Boolean immediate) {
        if (isResumed()) {
            if (showOffline) {
                //show all
                if (pagerIndicator.getOffset() == 1) {
                    // Showing goes from offset 1 to all tabs, keeping currentPage as the selected
                    // index.
                    pagerIndicator.showAllTabs(tabViews, this.currentPage);
                    pager.setHideFirsPage(false);
                }
            } else {
                //hide
                if (pagerIndicator.getOffset() == 0) {
                    if (pager.getCurrentItem() == 0) {
                        // The pager is on the page that is being hidden, so the first visible tab
                        // is selected and currentPage becomes 1.
                        pagerIndicator.setTabs(tabViews, 0, 1);
                        currentPage = 1;
                    } else {
                        if (currentPage <= 0) {
                            currentPage = 1;
                        }
                        // Indices shift by the offset; for example, currentPage 3 becomes tab
                        // index 2.
                        pagerIndicator.setTabs(tabViews, this.currentPage - 1, 1);
                    }
                    pager.setHideFirsPage(true);
                }

            }
            if (immediate) {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public final boolean queueIdle() {
                        pager.setCurrentItem(currentPage);
                        // Returning false removes the idle handler after one run.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Pager height is the container minus the tab and message bars; the largest value seen is kept
     * in Variables and reduced by offset. Example: 1000 − 80 − 60 = 860, and with a 120 px panel
     * the pager gets 740.
     */
    private void adjustPageHeight(int offset) {
        int height = pageContainer.getHeight() - ViewUtils.getDimensionPixelSize(AppContext.getContext(), R.dimen.feed_tab_bar_height) - ViewUtils.getDimensionPixelSize(AppContext.getContext(), R.dimen.feed_message_bar_height);
        // A height of 0 or less means the container has not been laid out yet, so nothing changes.
        if (height > 0) {
            if (Variables.getFeedViewPageHeight() < height) {
                Variables.setFeedViewPageHeight(height);
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pager.getLayoutParams();
            params.height = Variables.getFeedViewPageHeight() - offset;
            pager.setLayoutParams(params);
        }
    }

    // Counts are requested at most once every 20 seconds.
    protected final void refreshCountIfStale() {
        // The first call, with no time stored, stamps the time and requests. Example: last at
        // 10,000 ms, so at 25,000 the 15,000 gap is skipped and at 31,000 a request is made; the
        // check is strictly greater.
        if (messageStore.getLastTime() == 0L) {
            messageStore.setLastTime(System.currentTimeMillis());
            needCountRefresh = true;
        } else if (System.currentTimeMillis() - messageStore.getLastTime() > 20000L) {
            messageStore.setLastTime(System.currentTimeMillis());
            needCountRefresh = true;
        } else {
            needCountRefresh = false;
        }
        // The time is stamped even when a running request blocks this one.
        if (!countLoading && needCountRefresh) {
            if (getActivity() != null && getLoaderManager() != null) {
                new CountRequest(getActivity(), getLoaderManager(), new CountRequestCallback(this))
                        .perform(Preferences.getInstance(AppContext.getContext()).getLatestFeedId());
            }
        }
    }

    protected final FeedPageAdapter getPageAdapter() {
        if (pageAdapter == null) {
            // The child fragment manager keeps the pages nested in this fragment.
            pageAdapter = new FeedPageAdapter(getChildFragmentManager());
        }
        return pageAdapter;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // The left action bar view is a search button that opens global search in the activity.
        return new StandardActionBar(this) {

            @Override
            public final View createLeftView(LayoutInflater inflater, ViewGroup container) {
                View leftLayout = inflater.inflate(R.layout.actionbar_search_button, container);
                ImageView searchImage = (ImageView) leftLayout.findViewById(R.id.actionbar_search);


                searchImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        FragmentUtils.addFragmentToActivity(FeedHolderFragment.this.getActivity(), new GlobalSearchFragment(), null);

                    }
                });
                return leftLayout;
            }

        };
    }

    /**
     * Creates a fresh page fragment for each position; position 0 is the offline page, whose
     * callback keeps showOffline in step with its contents.
     */
    public class FeedPageAdapter extends HolderPagerAdapter {
        public FeedPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseListFragment fragment;


            if (position == 0) {
                fragment = new OfflineFragment();
                ((OfflineFragment) fragment).setCallBack(new OfflineFragment.CallBack() {

                    @Override
                    public void onEmpty() {
                        // Only a real change of the flag triggers a refresh, and it moves the
                        // pager right away.
                        if (FeedHolderFragment.showOffline) {
                            FeedHolderFragment.showOffline = false;
                            refreshPagerPosition(true);
                        }

                    }

                    @Override
                    public void onDataChanged() {
                        if (!FeedHolderFragment.showOffline) {
                            FeedHolderFragment.showOffline = true;
                            refreshPagerPosition(true);
                        }

                    }
                });
            } else if (position == 1) {
                fragment = TimelineFragment.newInstance();
            } else if (position == 2) {
                fragment = DiscoveryFragment.newInstance(null, false);
            } else {
                // Any position past 2 gets the nearby page.
                fragment = NearbyFragment.newInstance();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Always four pages; the hidden first page is handled by the pager and indicator, not
            // by the count.
            return 4;
        }

    }

    /**
     * New counts since the last look: messages and private messages go to the left badge,
     * suggestions and followers to the right one, and the latest message is fetched for a badge
     * that got something. Only one count request runs at a time (countLoading).
     */
    static final class CountRequestCallback extends AbstractApiCallbacks<CountInfo> {
        /**
         * Static nested callbacks reach the fragment only through this reference.
         */
        final FeedHolderFragment fragment;

        CountRequestCallback(FeedHolderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRequestStart() {
            fragment.countLoading = true;
        }

        @Override
        public void onRequestFinished() {
            fragment.countLoading = false;
        }

        @Override
        protected void onSuccess(CountInfo countInfo) {
            // A missing response or a detached fragment leaves the store and badges unchanged.
            if (countInfo == null || fragment.getActivity() == null) {
                return;
            }
            // Example: 2 messages and 1 private message give 3 on the left; 0 suggestions and 4
            // followers give 4 on the right.
            int leftNum = countInfo.getMessage() + countInfo.getPm();
            int rightNum = countInfo.getSuggest() + countInfo.getFollower();
            fragment.messageStore.setMessageNum(countInfo.getMessage());
            fragment.messageStore.setPmNum(countInfo.getPm());
            fragment.messageStore.setSuggestNum(countInfo.getSuggest());
            fragment.messageStore.setFollowerNum(countInfo.getFollower());
            fragment.messageStore.setLeftNum(leftNum);
            fragment.messageStore.setRightNum(rightNum);
            // The follower count is passed as the delta added to the cached user.
            fragment.showPendingCounts(countInfo.getFollower(), leftNum, rightNum);
            if (leftNum > 0 || rightNum > 0) {
                // The flag is reset so a new latest-message request goes out whenever either side
                // has something.
                fragment.latestRequestDone = false;
                fragment.requestLatestMessage();
            }
        }
    }

    /**
     * The timeline ads were fetched (and cached for the feed pages); the next fetch waits the
     * response's ttl, in seconds.
     */
    static final class AdRequestCallback extends AbstractApiCallbacks<AdTimelineResponse> {
        final FeedHolderFragment fragment;

        AdRequestCallback(FeedHolderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(AdTimelineResponse response) {
            if (response != null) {
                // ttl is in seconds; for example, a ttl of 600 sets the next fetch time to now
                // plus 600,000 ms.
                Variables.setFeedAdTimeStamp(System.currentTimeMillis() + response.getTtl() * 1000L);
            }
        }
    }

    /**
     * The latest message goes into the badge slot of its kind.
     */
    static final class LatestMessageCallback extends AbstractApiCallbacks<LatestMessage> {
        final FeedHolderFragment fragment;

        LatestMessageCallback(FeedHolderFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(LatestMessage message) {
            // Marked done even for a null message, so no repeat request is sent until new counts
            // arrive.
            fragment.latestRequestDone = true;
            // The response is dropped once the view is gone, since the slots no longer exist.
            if (message != null && fragment.getView() != null) {
                fragment.showLatestMessage(message);
            }
        }
    }
}
