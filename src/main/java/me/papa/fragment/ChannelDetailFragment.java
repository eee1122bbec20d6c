/*
 * Drives a channel detail screen that shows a channel's header, follow and post counts, and a
 * two-tab list of posts ("hot" and "latest"). One holder per tab keeps that tab's adapter and
 * paging state. The channel info request fills the header, picks the starting tab and then loads
 * the visible tab's list, so it must finish before the list calls that depend on holders. The
 * fragment also builds a random-play order over the loaded posts, follows and unfollows the
 * channel, and shows guide popups. While resumed, a handler loop sends an online beat for the
 * channel at most once every 180000 ms.
 */
package me.papa.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ChannelAdapter;
import me.papa.adapter.ChannelDetailAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.request.ApplyEditorRequest;
import me.papa.api.request.ChannelAuthorityRequest;
import me.papa.api.request.ChannelInfoRequest;
import me.papa.api.request.NoResultRequest;
import me.papa.api.request.TagSubscribeRequest;
import me.papa.controller.MediaController;
import me.papa.detail.enums.FromType;
import me.papa.enumeration.ChannelType;
import me.papa.enumeration.FeedType;
import me.papa.guide.GuidePopupListener;
import me.papa.guide.GuidePopupWindow;
import me.papa.home.callbacks.ChannelAuthorityCallbacks;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.FeedLinkClickListener;
import me.papa.model.AudioInfo;
import me.papa.model.ChannelInfoResponse;
import me.papa.model.FeedInfo;
import me.papa.model.GotoPageInfo;
import me.papa.model.Meta;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.model.StagInfo;
import me.papa.model.TagDetailInfoResponse;
import me.papa.model.UserInfo;
import me.papa.push.PushType;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.service.PreloadService;
import me.papa.store.StagStore;
import me.papa.service.TagDetailStore;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.ProgressBindHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.CustomLinkMovementMethod;
import me.papa.widget.EditorLayout;
import me.papa.widget.ViewPagerIndicator;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * 频道详情页
 */
public class ChannelDetailFragment extends BaseListFragment implements GuidePopupListener {

    /**
     * Op code for initFooter that makes the footer invisible but keeps footerNormalHeight as its
     * minimum height, so the list keeps some space below the last item.
     */
    public static final int FOOTER_END = 90;

    public static final String ARGUMENTS_KEY_EXTRA_TAG = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG";

    public static final String ARGUMENTS_KEY_EXTRA_VIEWTYPE = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_VIEWTYPE";

    public static final String ARGUMENTS_KEY_EXTRA_POSITION = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_POSITION";

    public static final String ARGUMENTS_KEY_EXTRA_TOP_FEED = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_TOP_FEED";

    public static final String ARGUMENTS_KEY_EXTRA_REFER = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_REFER";

    public static final String ARGUMENTS_KEY_EXTRA_FORCE_NEW = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_FORCE_NEW";

    /**
     * Channel name read from the arguments and trimmed. It is the key for the info request, the
     * beat request, subscription calls, publisher tags and the playing-tag checks.
     */
    private String tag;

    /**
     * Channel data from the latest info response. When it is null, bindHeader hides the tab
     * indicator.
     */
    private StagInfo stagInfo;

    /**
     * Numeric form of the visible tab: 1 for hot and 0 for latest, set together with adapterType.
     * It drives updateTabSelection and is passed to feed detail under
     * ARGUMENTS_KEY_EXTRA_VIEWTYPE.
     */
    private int viewType;

    private boolean subscribed;

    /**
     * Set by the tab holders through setContainData. Together with postCount, it decides in
     * updateRefreshMode whether pull-to-refresh is allowed.
     */
    private boolean containData;

    /**
     * Follower count from the server. A successful follow or unfollow changes it locally by one,
     * so the header updates without another info request.
     */
    private int subscribeCount;

    /**
     * Post count from the server. onResume lowers it by one when another screen has marked a post
     * for removal.
     */
    private int postCount;

    /**
     * Selects which holder feeds the list, the paging delegates and requestCurrentList. Every
     * change goes through reloadAdapter so the wrapper adapter points at the matching holder.
     */
    private ChannelType adapterType = ChannelType.CHANNEL_HOT;

    private ChannelAdapter channelAdapter;

    /**
     * Holders are created lazily; the third constructor argument matches viewType (0 for latest, 1
     * for hot).
     */
    private ChannelHolder newHolder;

    private ChannelHolder hotHolder;

    /**
     * Value of ARGUMENTS_KEY_EXTRA_POSITION, handed to Variables.setSubscribePosition when the
     * user unfollows. It stays -1 only when the fragment has no arguments bundle.
     */
    private int position = -1;

    private GuidePopupWindow followGuideWindow;

    /**
     * Records that the follow guide was shown, so dismissPopup(null) knows which window to close.
     */
    private boolean followGuideShown;

    private GuidePopupWindow publisherGuideWindow;

    private boolean publisherGuideShown;

    private ChannelInfoRequest channelInfoRequest;

    private ChannelInfoCallbacks infoCallbacks;

    /**
     * Beat request built once in sendBeat and reused for every later beat.
     */
    private NoResultRequest beatRequest;

    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();

    /**
     * Last channel info response. subscribeTag writes the new follower count into it and puts it
     * back into TagDetailStore.
     */
    private TagDetailInfoResponse tagDetailResponse;

    /**
     * From ARGUMENTS_KEY_EXTRA_FORCE_NEW. When set, the first info response opens the latest tab
     * even for a hot channel.
     */
    private boolean forceNew;

    private String coverImageUrl;

    /* view references */
    private ViewGroup rootView;

    private ViewGroup headerLayout;

    private ViewGroup bottomLayout;

    private TextView titleView;

    private ViewGroup photoLayout;

    private EditorLayout editorLayout;

    private ViewGroup followerLayout;

    private TextView followerCountView;

    private ViewGroup randomPlayLayout;

    private ImageView randomPlayIcon;

    private TextView playButton;

    private PaImageView headerImage;

    private TextView descriptionView;

    private View endLineView;

    private ViewPagerIndicator indicator;

    private ViewGroup footerLayout;

    private RelativeLayout footerContainer;

    private RelativeLayout footerContent;

    private ProgressBar footerProgress;

    private TextView noResultView;

    private ViewGroup papaCountLayout;

    private TextView papaCountView;

    private ViewGroup operationLayout;

    private TextView operationButton;

    private ImageView operationIcon;

    ActionbarButton publisherButton;

    /**
     * Read once at construction and used as the minimum footer height in the FOOTER_END state.
     */
    private int footerNormalHeight = ViewUtils.getDimenPx(R.dimen.profile_footer_normal_height);

    /**
     * 标签按钮文字计算padding
     */
    private int buttonPadding;

    public enum AdapterType {
        VIEW_NEW, VIEW_HOT
    }

    // 做跳页处理时使用
    private GotoPageInfo gotoPageInfo;

    /**
     * Set after a successful editor application, so the settings dialog stops offering that option
     * for the life of this fragment.
     */
    private boolean editorApplied;

    /**
     * Tab title views handed to the indicator: index 0 holds the hot tab and index 1 the latest
     * tab, as filled in bindHeaderViews.
     */
    private View[] tabViews = new View[2];

    /**
     * Handles the channel info result. It stores the channel state, then rebuilds the adapter, the
     * header and the editor row before any list request, because requestCurrentList needs the
     * holder that reloadAdapter creates.
     */
    private class ChannelInfoCallbacks extends AbstractApiCallbacks<ChannelInfoResponse> {

        /**
         * True means the response decides the starting tab. Pull-to-refresh sets it to false so a
         * refresh keeps the tab the user chose, and the next successful response sets it back to
         * true.
         */
        private boolean clearOnAdd = true;

        @Override
        protected void onResponse(ApiResponse<ChannelInfoResponse> response) {
            super.onResponse(response);
            ResponseMessage.show(AppContext.getContext(), response);
        }

        @Override
        protected void onSuccess2(ChannelInfoResponse info) {
            // The response is stored even when paused, but the view state is only changed while
            // resumed; a response that arrives in the background leaves the screen as it was.
            if (info != null) {
                tagDetailResponse = info;
                if (isResumed()) {
                    subscribed = info.isSubscribed();
                    stagInfo = info.getStag();
                    postCount = info.getPostCount();
                    subscribeCount = info.getSubscribeCount();
                    if (stagInfo != null) {
                        gotoPageInfo = stagInfo.getGotoPage();
                        coverImageUrl = stagInfo.getCoverImage();
                        if (clearOnAdd) {
                            // A hot channel opens on the hot tab unless forceNew asks for latest.
                            // A non-hot channel opens on latest, with the indicator set to tab
                            // index 1.
                            if (stagInfo.isHot() && !forceNew) {
                                indicator.configTitleView(tabViews, 0, true);
                                adapterType = ChannelType.CHANNEL_HOT;
                                viewType = 1;
                            } else {
                                indicator.configTitleView(tabViews, 1, true);
                                adapterType = ChannelType.CHANNEL_NEW;
                                viewType = 0;
                            }
                        } else {
                            clearOnAdd = true;
                        }
                    }
                    // Order matters: reloadAdapter creates and resets the holder for the chosen
                    // tab, and only then can requestCurrentList call that holder.
                    reloadAdapter();
                    refreshHeaderInfo();
                    bindHeader();
                    showEditors(info.getEditors());
                    requestCurrentList(true);
                    // When the hot tab is shown, the latest holder may not exist yet. It is
                    // created and loaded as well, and getCurrentFeedList falls back to that list
                    // when the hot list is empty. The second argument is true only when latest is
                    // the visible tab, as requestCurrentList passes for the current tab.
                    if (newHolder == null) {
                        createNewHolder();
                        newHolder.constructAndPerformRequest(true, adapterType == ChannelType.CHANNEL_NEW ? true : false);
                    }
                    // Guides are offered only to users who do not follow the channel yet.
                    if (!isFollowed()) {
                        showGuidePopup();
                    }
                }
            }
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

    private void requestAuthority() {
        // Only logged-in users are asked for channel authority, and only while attached to an
        // activity.
        if (AuthHelper.getInstance().isLogined() && getActivity() != null) {
            new ChannelAuthorityRequest(getActivity(), getLoaderManager(), new ChannelAuthorityCallbacks()).perform();
        }
    }

    private void applyEditor() {
        new ApplyEditorRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<String>() {

            @Override
            protected void onSuccess2(String result) {
                editorApplied = true;
                Toaster.toastLong(R.string.apply_editor_success);
            }

            @Override
            protected void onResponse(ApiResponse<String> response) {
                // Failure feedback depends on connectivity: a network message when offline,
                // otherwise the apply-failed message.
                if (!NetworkUtil.hasConnection()) {
                    Toaster.toastLong(R.string.network_error_message);
                } else {
                    Toaster.toastLong(R.string.apply_editor_failed);
                }
            }

        }).perform(tag);
    }

    /**
     * Returns true when there is nothing to list (no loaded data and a post count of zero or
     * less). In that case pull-to-refresh is disabled and its header views are hidden. Otherwise
     * pulling from the top is enabled again. The mode is changed only after listEmptyView has been
     * bound.
     */
    private boolean updateRefreshMode() {
        if (!containData && postCount <= 0) {
            if (listEmptyView != null) {
                refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                if (refreshListView.getHeaderLayout() != null) {
                    refreshListView.getHeaderLayout().hideAllViews();
                }
            }
            return true;
        } else {
            if (listEmptyView != null) {
                refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
        return false;
    }

    private boolean isFollowed() {
        return subscribed;
    }

    /**
     * 随机播放按钮对应的行为
     */
    private void togglePlayAll() {
        // Stays 0 when a new random order is built. It is set to the playlist's current index when
        // an existing order is reused, so playback resumes where it left off.
        int startIndex = 0;
        // Pressing while this channel is the playing tag and audio is playing stops playback and
        // throws away the random order. A later press then builds a new order.
        if (playList.isPlayingTag(tag) && MediaController.getInstance().isPlaying()) {
            // 当前已经在随机播放此标签列表
            playList.setPlayingTag(false, null);
            MediaController.getInstance().forceStopAudio(true);
            MediaController.getInstance().reset();
            playList.clearRandomIndices();
        } else {
            // A random order left from another tag is dropped; one for this tag is kept.
            if (!playList.isPlayingTag(tag)) {
                playList.clearRandomIndices();
            }
            MediaController.getInstance().setCurrentPid(getSimpleName() + "_post");
            List<FeedInfo> list = getCurrentFeedList();
            // Nothing is played when neither tab has loaded feeds.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            if (playList.hasRandomIndices()) {
                startIndex = playList.getCurrentIndex();
            } else {
                playList.createRandomIndices(list.size());
            }
            // The preview list and playlist are cleared and rebuilt from this channel's feeds in
            // random order, and then playback starts.
            previewManager.clear();
            playList.clear();
            // The tag must be set before updatePostPreviewList. Otherwise the playing tag from another
            // channel would send it down the branch that builds the list without the random order.
            playList.setTag(tag);
            updatePostPreviewList(FromType.FROM_PLAYLIST.getValue(), startIndex);
            fillPlayList();
            playList.setPlaying(true);
            MediaController.getInstance().playPlayList(true);
        }
        updatePlayButtons();
    }

    /**
     * Refreshes the header from coverImageUrl and stagInfo. It runs once while the header is built
     * (stagInfo may still be null) and again after each info response.
     */
    private void bindHeader() {
        if (!TextUtils.isEmpty(coverImageUrl)) {
            headerImage.setUrl(coverImageUrl);
        }
        headerImage.setOnClickListener(this);
        if (stagInfo == null) {
            indicator.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(stagInfo.getDescription())) {
                // Windows line breaks become <br> before HTML parsing, which would otherwise fold
                // them into spaces. The link movement method makes links in the description
                // clickable.
                descriptionView.setText(Html.fromHtml(stagInfo.getDescription().replaceAll("\r\n", "<br>")));
                descriptionView.setMovementMethod(CustomLinkMovementMethod.getInstance());
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
            // Only hot channels show the hot/latest tab indicator; other channels keep the single
            // latest list.
            if (stagInfo.isHot()) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    private void createNewHolder() {
        newHolder = new ChannelHolder(getActivity(), this, 0, tag);
    }

    private void createHotHolder() {
        hotHolder = new ChannelHolder(getActivity(), this, 1, tag);
    }

    private void bindHeaderViews(View view) {
        photoLayout = (ViewGroup) view.findViewById(R.id.photo_layout);
        // The cover area is a square as wide as the screen.
        photoLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
        photoLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
        photoLayout.requestLayout();
        editorLayout = (EditorLayout) view.findViewById(R.id.editor_layout);
        editorLayout.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(tag);
        papaCountLayout = (ViewGroup) view.findViewById(R.id.papa_count_layout);
        papaCountView = (TextView) view.findViewById(R.id.papa_count);
        followerLayout = (ViewGroup) view.findViewById(R.id.follower_layout);
        followerCountView = (TextView) view.findViewById(R.id.follower_count);
        headerImage = (PaImageView) view.findViewById(R.id.channel_header_image);
        descriptionView = (TextView) view.findViewById(R.id.text);
        descriptionView.setLinkTextColor(AppContext.getColor(R.color.red));
        endLineView = view.findViewById(R.id.header_endline);
        indicator = (ViewPagerIndicator) view.findViewById(R.id.indicator);
        indicator.setVisibility(View.GONE);
        View leftTitle = View.inflate(getActivity(), R.layout.layout_tab_with_seperator, null);
        leftTitle.setId(R.id.latest);
        ((TextView) leftTitle.findViewById(R.id.text)).setText(R.string.latest);
        View rightTitle = View.inflate(getActivity(), R.layout.layout_tab_with_seperator, null);
        rightTitle.setId(R.id.hot);
        ((TextView) rightTitle.findViewById(R.id.text)).setText(R.string.tag_hot);
        // The latest tab goes into slot 1 and the hot tab into slot 0, the same indexes that the
        // info callback and updateTabSelection use.
        tabViews[1] = leftTitle;
        tabViews[0] = rightTitle;
        updateTabSelection();
        indicator.setOnPageChangerListener(new ViewPagerIndicator.OnPagerChangeListener() {

            @Override
            public void onPagerChange(View v, int offset) {
                // Tapping the tab that is already active does nothing. Switching logs a click,
                // sets both adapterType and viewType, and swaps the list through reloadAdapter.
                switch (v.getId()) {
                    case R.id.latest:
                        if (adapterType != ChannelType.CHANNEL_NEW) {
                            AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "c_new");
                            adapterType = ChannelType.CHANNEL_NEW;
                            viewType = 0;
                            ChannelDetailFragment.this.reloadAdapter();
                        }
                        break;
                    case R.id.hot:
                        if (adapterType != ChannelType.CHANNEL_HOT) {
                            AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "c_hot");
                            adapterType = ChannelType.CHANNEL_HOT;
                            viewType = 1;
                            ChannelDetailFragment.this.reloadAdapter();
                        }
                        break;
                }
            }
        });
        if (adapterType == ChannelType.CHANNEL_HOT) {
            indicator.setCurrentItem(1);
        }
        bottomLayout = (ViewGroup) view.findViewById(R.id.bottom_layout);
        bottomLayout.setOnClickListener(this);
        operationLayout = (ViewGroup) view.findViewById(R.id.operation_layout);
        operationLayout.setOnClickListener(this);
        operationButton = (TextView) view.findViewById(R.id.operation_button);
        operationIcon = (ImageView) view.findViewById(R.id.operation_icon);
        randomPlayLayout = (ViewGroup) view.findViewById(R.id.random_play_layout);
        randomPlayLayout.setOnClickListener(this);
        playButton = (TextView) view.findViewById(R.id.play_button);
        randomPlayIcon = (ImageView) view.findViewById(R.id.random_play_icon);
    }

    private void logTagHeaderAd(String adName) {
        // A header ad click is logged only when the channel name is known.
        if (!TextUtils.isEmpty(adName)) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("name", adName);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "tag_header_ad", args);
        }
    }

    private void showEditors(List<UserInfo> users) {
        // An empty or null editor list leaves the editor row hidden as it was set up in
        // bindHeaderViews.
        if (!CollectionUtils.isEmpty(users)) {
            editorLayout.setVisibility(View.VISIBLE);
            editorLayout.setEditorList(this, users);
        }
    }

    private void updateTabSelection() {
        if (viewType == 1) {
            tabViews[1].setSelected(false);
            tabViews[0].setSelected(true);
        } else {
            tabViews[1].setSelected(true);
            tabViews[0].setSelected(false);
        }
    }

    /**
     * Returns the adapter of the holder for the current tab and creates that holder on first use.
     * It returns null only if adapterType were a value other than the two handled.
     */
    private ChannelDetailAdapter getCurrentAdapter() {
        ChannelDetailAdapter adapter = null;
        switch (adapterType) {
            case CHANNEL_NEW:
                if (newHolder == null) {
                    createNewHolder();
                }
                adapter = newHolder.getAdapter();
                break;
            case CHANNEL_HOT:
                if (hotHolder == null) {
                    createHotHolder();
                }
                adapter = hotHolder.getAdapter();
                break;
        }
        return adapter;
    }

    /**
     * Height from the top of the header end line to the bottom of the screen. Example: a screen
     * 1920 px tall with the line at y = 1500 gives 420. It returns 0 when the screen height is
     * unknown, the line is at or above the top edge, or the result is not positive, and callers
     * then use the normal footer height.
     */
    private int calculateFooterHeight() {
        int[] loc = new int[2];
        endLineView.getLocationOnScreen(loc);
        int height = PapaApplication.getScreenHeight() - loc[1];
        if (PapaApplication.getScreenHeight() <= 0 || loc[1] <= 0 || height <= 0) {
            height = 0;
        }
        return height;
    }

    /**
     * Prefers the hot tab's feeds and falls back to the latest tab when the hot list is missing or
     * empty. Random play and its preview list both read this list, so the random indexes refer to
     * it.
     */
    private List<FeedInfo> getCurrentFeedList() {
        List<FeedInfo> list = null;
        if (hotHolder != null) {
            list = hotHolder.getAdapter().getList();
        }
        if (CollectionUtils.isEmpty(list) && newHolder != null) {
            list = newHolder.getAdapter().getList();
        }
        return list;
    }

    private void updatePlayButtons() {
        // The stop label shows only when this channel is the playing tag and audio is actually
        // playing.
        if (playList.isPlayingTag(tag) && MediaController.getInstance().isPlaying()) {
            playButton.setText(R.string.stop_play);
            randomPlayIcon.setImageResource(R.drawable.channel_random_stop);
        } else {
            playButton.setText(R.string.random_play);
            randomPlayIcon.setImageResource(R.drawable.channel_random_play);
        }
    }

    /**
     * Shows "setting" for a followed channel and "follow" otherwise. Both branches apply the same
     * padding. It is also called while the action bar is built.
     */
    final void updateFollowButton() {
        if (isFollowed()) {
            operationButton.setText(R.string.setting);
            operationLayout.setPadding(buttonPadding, 0, buttonPadding, 0);
            operationIcon.setImageResource(R.drawable.channel_detail_setting);
        } else {
            operationButton.setText(R.string.follow);
            operationIcon.setImageResource(R.drawable.channel_detail_follow);
            operationLayout.setPadding(buttonPadding, 0, buttonPadding, 0);
        }
    }

    private void onPublishClick() {
        // Any open guide popup is closed first, so it does not stay over the screen that opens
        // next.
        dismissPopup(null);
        if (AuthHelper.getInstance().isLogined()) {
            // The publisher opens with this channel already selected as the post's tag. Users who
            // are not logged in go to the login screen instead.
            HashSet<String> selectedTags = new HashSet<String>();
            selectedTags.add(tag);
            getPublisherHelper().setTags(selectedTags);
            getPublisherHelper().showMenu(this);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_publish");
        } else {
            if (getActivity() != null) {
                LoginRegisterActivity.showUp(getActivity());
            }
        }
    }

    private void onOperationClick() {
        dismissPopup(null);
        if (AuthHelper.getInstance().isLogined()) {
            // A followed channel opens the settings dialog (apply as editor, unfollow); otherwise
            // the button follows the channel.
            if (isFollowed()) {
                showAdapterDialog();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_channel_setting");
            } else {
                subscribeTag(true);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_follow_channel");
            }
        } else {
            if (getActivity() != null) {
                LoginRegisterActivity.showUp(getActivity());
            }
        }
    }

    private void onRandomPlayClick() {
        dismissPopup(null);
        togglePlayAll();
    }

    private void updateCounts() {
        papaCountView.setText(String.valueOf(postCount));
        followerCountView.setText(String.valueOf(subscribeCount));
    }

    /**
     * Reloads only the visible tab. It expects that tab's holder to exist already; reloadAdapter
     * or getCurrentAdapter create it.
     */
    private void requestCurrentList(boolean withCache) {
        if (adapterType == ChannelType.CHANNEL_NEW) {
            newHolder.constructAndPerformRequest(withCache, true);
        } else if (adapterType == ChannelType.CHANNEL_HOT) {
            hotHolder.constructAndPerformRequest(withCache, true);
        }
    }

    /**
     * Queues the next beat message 180000 ms (three minutes) ahead, then tries to send a beat now.
     * Together with handleMessage this forms a loop that runs until onPause removes the pending
     * message.
     */
    private void scheduleBeat() {
        handler.sendEmptyMessageDelayed(1006, 180000L);
        sendBeat();
    }

    private void sendBeat() {
        if (!TextUtils.isEmpty(tag)) {
            if (beatRequest == null) {
                beatRequest = new NoResultRequest("channelol/beat") {

                    @Override
                    public void constructParams(RequestParams params) {
                        params.put("channelname", tag);
                    }

                    @Override
                    public boolean isV2() {
                        return true;
                    }

                };
            }
            // The last beat time is kept in Variables, so the three-minute limit holds across
            // channel screens. Example: a beat 60000 ms ago gives a delta of 60000, so nothing is
            // sent and the pending message is replaced with one due in 120000 ms.
            long curTime = System.currentTimeMillis();
            long lastTime = Variables.getLastOnlineBeatTime();
            long detla = curTime - lastTime;
            if (detla < 180000L) {
                handler.removeMessages(1006);
                handler.sendEmptyMessageDelayed(1006, 180000L - detla);
            } else {
                Variables.setLastOnlineBeatTime(curTime);
                beatRequest.performPost();
            }
        }
    }

    private void refreshHeaderInfo() {
        updateCounts();
        updateFollowButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bottom row is split into four equal cells: follower, post count, random play and
        // follow/setting. Example: a 1080 px screen with 40 px padding gives (1080 - 40) / 4 = 260
        // px per cell.
        int padding = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        int width = (PapaApplication.getScreenWidth() - padding) / 4;
        ViewGroup.LayoutParams operationParams = operationLayout.getLayoutParams();
        ViewGroup.LayoutParams randomPlayParams = randomPlayLayout.getLayoutParams();
        ViewGroup.LayoutParams papaLayoutParams = papaCountLayout.getLayoutParams();
        ViewGroup.LayoutParams followerParams = followerLayout.getLayoutParams();
        followerParams.width = width;
        papaLayoutParams.width = width;
        randomPlayParams.width = width;
        operationParams.width = width;
        bottomLayout.requestLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing popups and removing the beat message stops the beat loop while the screen is not
        // visible. onResume starts it again.
        dismissPopup(null);
        handler.removeMessages(1006);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The padding is read before any view is built, so updateFollowButton can use it.
        buttonPadding = ViewUtils.getDimenPx(R.dimen.channel_button_padding);
        Bundle bundle = getArguments();
        if (bundle != null) {
            position = bundle.getInt(ARGUMENTS_KEY_EXTRA_POSITION);
            tag = bundle.getString(ARGUMENTS_KEY_EXTRA_TAG).trim();
            // The cached channel data only gives an early gotoPageInfo. The rest of the state
            // waits for the info response.
            StagInfo stagInfo = StagStore.getInstance().get(tag);
            if (stagInfo != null) {
                gotoPageInfo = stagInfo.getGotoPage();
            }
            forceNew = bundle.getBoolean(ARGUMENTS_KEY_EXTRA_FORCE_NEW);
        }
        if (isBackgroundHasGotoPage()) {
            setItemCountPerPage(21);
        }
        // The authority request starts in onCreate alongside the info request set up below. The
        // info request itself is sent later through constructAndPerformRequest.
        requestAuthority();
        infoCallbacks = new ChannelInfoCallbacks();
        channelInfoRequest = new ChannelInfoRequest(getActivity(), getLoaderManager(), R.id.request_id_tag_detail, infoCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and empty view must be bound before the base onCreateView runs, since that step
        // adds the header and footer to refreshListView.
        rootView = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);
        refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        listEmptyView = (TextView) rootView.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlayButtons();
        boolean needUpdate = false;
        // gather refresh states
        String topPostId = Variables.getChannelTopPostId();
        String unTopPostId = Variables.getChannelUnTopPostId();
        String needRemovePid = Variables.getNeedRemovePostId();
        String unrecommendPostId = Variables.getChannelUnRecommendPostId();
        // Another screen has marked a post for removal: the local post count drops by one and the
        // base removal handling runs.
        if (!TextUtils.isEmpty(needRemovePid)) {
            postCount--;
            updateCounts();
            onListItemRemoved();
        }
        // Any pinned, unpinned, removed or unrecommended post reloads the visible tab, using the
        // cache.
        if (!TextUtils.isEmpty(topPostId) || !TextUtils.isEmpty(unTopPostId) || !TextUtils.isEmpty(needRemovePid) || !TextUtils.isEmpty(unrecommendPostId)) {
            needUpdate = true;
        }
        if (needUpdate) {
            requestCurrentList(true);
        }
        // Sends the first beat message right away, so the beat loop starts while the screen is
        // visible.
        handler.sendEmptyMessage(1006);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isEnableAnalytics()) {
            // Page views are timed here only when the fragment is not inside a view pager. onStop
            // ends the same timed event under the same condition.
            boolean pageConditioned = isInViewPager();
            if (!pageConditioned) {
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("name", tag);
                AnalyticsManager.getAnalyticsLogger().logEvent(getSimpleName(), args);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isEnableAnalytics()) {
            boolean pageConditioned = isInViewPager();
            if (!pageConditioned) {
                AnalyticsManager.getAnalyticsLogger().endTimedEvent(getSimpleName());
            }
        }
    }

    /**
     * These four paging methods pass through to the holder of the visible tab, so each tab keeps
     * its own cursor and load-more flag.
     */
    @Override
    public void setNeedLoadMore(boolean needMore) {
        if (adapterType == ChannelType.CHANNEL_NEW) {
            newHolder.setNeedLoadMore(needMore);
        } else if (adapterType == ChannelType.CHANNEL_HOT) {
            hotHolder.setNeedLoadMore(needMore);
        }
    }

    @Override
    public boolean isNeedLoadMore() {
        if (adapterType == ChannelType.CHANNEL_NEW) {
            return newHolder.isNeedLoadMore();
        } else if (adapterType == ChannelType.CHANNEL_HOT) {
            return hotHolder.isNeedLoadMore();
        }
        return false;
    }

    @Override
    public String getNextCursorId() {
        if (adapterType == ChannelType.CHANNEL_NEW) {
            return newHolder.getNextCursorId();
        } else if (adapterType == ChannelType.CHANNEL_HOT) {
            return hotHolder.getNextCursorId();
        }
        return null;
    }

    @Override
    public void setNextCursorId(String nextCursorId) {
        if (adapterType == ChannelType.CHANNEL_NEW) {
            newHolder.setNextCursorId(nextCursorId);
        } else if (adapterType == ChannelType.CHANNEL_HOT) {
            hotHolder.setNextCursorId(nextCursorId);
        }
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean needPublisher() {
        return true;
    }

    @Override
    protected boolean hasHeaderView() {
        return true;
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_channel_detail;
    }

    @Override
    protected void initHandler() {
        // The handler serves only message 1006, the beat message, which runs scheduleBeat and so
        // schedules the next one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1006:
                        scheduleBeat();
                        break;
                }
            }
        };
    }

    @Override
    protected void constructAndPerformRequest(boolean withCache) {
        // With cache, the fragment fetches channel info, whose callback then loads the list.
        // Without cache, only the visible tab's list is reloaded.
        if (withCache) {
            channelInfoRequest.perform(tag);
        } else {
            requestCurrentList(withCache);
        }
    }

    @Override
    public boolean isNeedShowPopup(String key) {
        // A guide key that was never stored counts as still to be shown.
        return Preferences.getInstance().getGuideKey(key, true);
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (refreshListView != null) {
            headerLayout = (ViewGroup) inflater.inflate(R.layout.layout_channel_detail_header, null, false);
            // The header is not selectable, and it is bound as soon as it is inflated, with
            // whatever channel data is already known.
            refreshListView.addHeaderView(headerLayout, null, false);
            bindHeaderViews(headerLayout);
            bindHeader();
        }
    }

    @Override
    protected void addFooter(LayoutInflater inflater) {
        if (refreshListView != null) {
            footerLayout = (ViewGroup) inflater.inflate(R.layout.layout_tag_detail_footer, null, false);
            ((ListView) refreshListView.getRefreshableView()).addFooterView(footerLayout, null, false);
            footerContainer = (RelativeLayout) footerLayout.findViewById(R.id.profile_footer_layout);
            footerContent = (RelativeLayout) footerLayout.findViewById(R.id.profile_footer);
            footerProgress = (ProgressBar) footerLayout.findViewById(R.id.profile_footer_progressbar);
            noResultView = (TextView) footerLayout.findViewById(R.id.no_result);
            // The footer starts in state 0: normal height with a loading spinner.
            initFooter(0);
        }
    }

    /**
     * 显示必要的底部布局，隐藏不必要的
     *
     * @param op 操作参数，比如显示列表提示
     */
    public void initFooter(int op) {
        // The minimum height is cleared first, so only FOOTER_END keeps the reserved height.
        this.footerLayout.setMinimumHeight(0);
        switch (op) {
            case 0:
                footerLayout.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                footerContent.setVisibility(View.VISIBLE);
                footerContent.getLayoutParams().height = ViewUtils.getDimenPx(R.dimen.profile_footer_normal_height);
                footerContent.requestLayout();
                footerProgress.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
                break;
            case 1:
                footerLayout.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                footerContent.setVisibility(View.VISIBLE);
                // State 1 fills the space from the header end line down to the screen bottom and
                // shows a spinner. The normal height is the fallback when no space can be
                // measured.
                int height = calculateFooterHeight();
                footerContent.getLayoutParams().height = height <= 0
                        ? ViewUtils.getDimenPx(R.dimen.profile_footer_normal_height) : height;
                footerContent.requestLayout();
                footerProgress.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
                updateRefreshMode();
                break;
            case 2:
                // State 2 hides the footer entirely and updates the refresh mode.
                footerLayout.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                footerContent.setVisibility(View.GONE);
                footerProgress.setVisibility(View.GONE);
                noResultView.setVisibility(View.GONE);
                updateRefreshMode();
                break;
            case 4:
                footerLayout.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);
                footerContent.setVisibility(View.VISIBLE);
                // State 4 shows the no-result text, at the measured height or the normal height,
                // whichever is larger.
                int footerHeight = calculateFooterHeight();
                int normalHeight = ViewUtils.getDimenPx(R.dimen.profile_footer_normal_height);
                if (footerHeight <= normalHeight) {
                    footerHeight = normalHeight;
                }
                footerContent.getLayoutParams().height = footerHeight;
                footerContent.requestLayout();
                footerProgress.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
                break;
            case FOOTER_END: {
                this.footerLayout.setMinimumHeight(footerNormalHeight);
                footerLayout.setVisibility(View.INVISIBLE);
                footerContainer.setVisibility(View.GONE);
                footerContent.setVisibility(View.GONE);
                footerProgress.setVisibility(View.GONE);
                noResultView.setVisibility(View.GONE);
                updateRefreshMode();
            }
            break;
        }
    }

    @Override
    protected void setupRefreshListener() {
        if (refreshListView != null) {
            refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull refreshes the channel info rather than only the list. clearOnAdd is
                    // set to false, so the response keeps the current tab.
                    dismissPopup(null);
                    infoCallbacks.setClearOnAdd(false);
                    channelInfoRequest.perform(tag);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "onrefresh");
                }
            });
        }
    }

    public void showListLoading(boolean show) {
        if (refreshListView != null) {
            refreshListView.showLoadMoreView(show);
        }
    }

    public boolean isBackgroundHasGotoPage() {
        return gotoPageInfo != null;
    }

    /**
     * Wrapper adapter created once. It reports the live adapterType and wraps whichever holder's
     * adapter reloadAdapter last set, so tab switches never replace the list's adapter object.
     */
    protected ChannelAdapter getChannelAdapter() {
        if (channelAdapter == null) {
            channelAdapter = new ChannelAdapter() {

                @Override
                public ChannelType getFragmentAdapterType() {
                    return adapterType;
                }

            };
            channelAdapter.setAdapter(getCurrentAdapter(), adapterType);
        }
        return channelAdapter;
    }

    @Override
    protected void hideLoadMore() {
        showListLoading(false);
    }

    public void setContainData(boolean hasFeedInfoList) {
        this.containData = hasFeedInfoList;
    }

    public void setListRefreshComplete() {
        refreshListView.onRefreshComplete();
    }

    @Override
    protected void updateEmptyView() {
        // With a jump target present, one item still counts as empty, so the empty view shows at a
        // count of 1 or less; otherwise only at 0.
        if (isBackgroundHasGotoPage()) {
            if (getChannelAdapter().getListCount() <= 1) {
                showEmptyView();
            }
        } else if (getChannelAdapter().getListCount() <= 0) {
            showEmptyView();
        }
    }

    /**
     * 重新加载列表适配器数据源
     */
    protected void reloadAdapter() {
        // A holder is created here on its first use, and the footer then switches to the
        // full-height loading state. Each call resets the holder and points the wrapper at it.
        // channelAdapter is used directly, so getChannelAdapter must have run before this is
        // called.
        if (getActivity() != null) {
            switch (adapterType) {
                case CHANNEL_NEW:
                    if (newHolder == null) {
                        createNewHolder();
                        initFooter(1);
                    }
                    newHolder.reset();
                    break;
                case CHANNEL_HOT:
                    if (hotHolder == null) {
                        createHotHolder();
                        initFooter(1);
                    }
                    hotHolder.reset();
                    break;
            }
            updateTabSelection();
            channelAdapter.setAdapter(getCurrentAdapter(), adapterType);
            getChannelAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getChannelAdapter();
    }

    @Override
    protected void fillPlayList() {
        // The playlist is filled from the preview list and then saved by the preload service.
        playList.fillWithPreviewList();
        PreloadService.savePlayListService();
    }

    @Override
    protected void updatePostPreviewList(int playFromType, int startIndex) {
        // Three cases. First, another channel is the playing tag: the preview gets this list in
        // plain order and untouched refers. Second, a random order exists: posts follow that order
        // and are marked with this tag and a random-play source. Third: the playing tag is cleared
        // and the visible tab's posts go in order. List indexes count only posts that were added;
        // for feeds A, B (no post), C, A gets 0 and C gets 1.
        String playingTag = playList.getTag();
        if (!TextUtils.isEmpty(playingTag) && !StringUtils.equals(playingTag, tag)) {
            List<FeedInfo> feedInfos = getChannelAdapter().getList();
            if (!CollectionUtils.isEmpty(feedInfos)) {
                PostList list = new PostList();
                for (FeedInfo feed : feedInfos) {
                    PostInfo post = feed.getPost();
                    if (post != null) {
                        post.setListIndex(list.size());
                        list.add(post);
                    }
                }
                previewManager.updatePostPreviewList(getSimpleName(), list);
            }
        } else {
            PostList list = new PostList();
            if (playList.hasRandomIndices()) {
                // 创建了随机播放列表
                List<FeedInfo> feedList = getCurrentFeedList();
                int count = playList.getRandomIndicesCount();
                for (int i = 0; i < count; ++i) {
                    int index = playList.getRandomIndex(i);
                    FeedInfo feedInfo = feedList.get(index);
                    PostInfo post = feedInfo.getPost();
                    if (post != null) {
                        post.setRefer(tag);
                        post.setFrom("channl_rnd");
                        post.setListIndex(list.size());
                        list.add(post);
                    }
                }
                previewManager.updatePostPreviewList(getSimpleName(), list);
            } else {
                playList.setTag(null);
                updatePlayButtons();
                for (FeedInfo feed : getCurrentAdapter().getList()) {
                    PostInfo post = feed.getPost();
                    if (post != null) {
                        post.setRefer(tag);
                        post.setListIndex(list.size());
                        list.add(post);
                    }
                }
                previewManager.updatePostPreviewList(getSimpleName(), list);
            }
        }
    }

    @Override
    protected void resetTagOnPlay(int playState, boolean isPlayingPost, AudioInfo audio) {
        // For a post, a pause or stop clears the playing tag and a start marks this channel as
        // playing. Any other audio resets the playlist, the preview and the random order.
        if (isPlayingPost) {
            if (audio.isPlaying()) {
                playList.setPlayingTag(false, null);
            } else {
                playList.setPlayingTag(true, tag);
            }
        } else {
            playList.reset();
            previewManager.clear();
            playList.clearRandomIndices();
        }
    }

    @Override
    public void refreshView(AudioInfo audio) {
        super.refreshView(audio);
        updatePlayButtons();
    }

    protected void showEmptyPromotionButton() {
        // do nothing
    }

    @Override
    protected void openFeedDetail(FeedInfo feedInfo, Bundle bundle) {
        // Feed detail gets the current tab and this channel as its refer, in addition to the
        // caller's arguments.
        if (bundle != null) {
            bundle.putInt(ARGUMENTS_KEY_EXTRA_VIEWTYPE, viewType);
            if (!TextUtils.isEmpty(tag)) {
                bundle.putString(ARGUMENTS_KEY_EXTRA_REFER, tag);
            }
        }
        super.openFeedDetail(feedInfo, bundle);
    }

    @Override
    public BindSeekBarListener getSeekBarListener() {
        // A new listener is returned on each call, and each binds its progress bar through the
        // shared progressBindHelper, which onProgress updates.
        return new BindSeekBarListener() {

            @Override
            public void bind(ProgressBar progressBar) {
                progressBindHelper.bindAdapterSeekBar(progressBar);
            }

        };
    }

    @Override
    public void showGuidePopup() {
        // At most one guide shows at a time: the follow guide comes first, and the publisher guide
        // shows only after the follow guide is no longer needed. Nothing shows unless the fragment
        // is visible to the user.
        if (getActivity() == null) {
            return;
        }
        // 显示引导操作
        if (!isNeedShowPopup("guide_channel_follow") && !isNeedShowPopup("guide_channel_publisher")) {
            return;
        }
        if (getUserVisibleHint()) {
            if (isNeedShowPopup("guide_channel_follow")) {
                if (followGuideWindow == null) {
                    followGuideWindow = new GuidePopupWindow(getActivity(), "guide_channel_follow",
                            R.string.text_guide_channel_follow, R.drawable.popup_channel_follow);
                }
                if (operationLayout != null) {
                    // The button is measured before the drop-down is shown.
                    operationLayout.measure(0, 0);
                    followGuideWindow.showAsDropDown(operationLayout);
                    followGuideShown = true;
                }
            } else if (isNeedShowPopup("guide_channel_publisher")) {
                if (publisherGuideWindow == null) {
                    publisherGuideWindow = new GuidePopupWindow(getActivity(), "guide_channel_publisher",
                            R.string.text_guide_channel_publisher, R.drawable.popup_right);
                }
                if (publisherButton != null) {
                    publisherGuideWindow.showAsDropDown(publisherButton);
                    publisherGuideShown = true;
                }
            }
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                // The publisher button is created here, and the follow button is updated with it
                // so both action controls match the follow state.
                View customView = inflater.inflate(R.layout.actionbar_text, container);
                publisherButton = (ActionbarButton) customView.findViewById(R.id.actionbar_compose);
                publisherButton.setText(R.string.publisher);
                publisherButton.setOnClickListener(ChannelDetailFragment.this);
                updateFollowButton();
                return customView;
            }

            @Override
            public void onHidePlayingView() {
                // When the playing view is hidden, the publisher button's right margin goes back
                // to the normal margin.
                if (publisherButton != null && publisherButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) publisherButton.getLayoutParams();
                    params.rightMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
                    publisherButton.requestLayout();
                }
            }

        };
    }

    @Override
    public FeedLinkClickListener getFeedLinkClickListener() {
        return new FeedLinkClickListener() {

            @Override
            public void onClick(FeedInfo feedInfo, int position, int linkType, boolean isPublish) {
                // Tapping a single post sets the playlist position and drops any random order, so
                // playback follows the list from that post on.
                playList.setIndex(position);
                playList.clearRandomIndices();
                if (feedInfo != null && getActivity() != null) {
                    GatherUtil.saveStatisticLog(feedInfo.getStatistics());
                    Bundle data = new Bundle();
                    // The feed is cached in FeedStore before the detail opens. Because
                    // isNeedCreatePlayList returns true here, the detail also gets the preview
                    // index and list id.
                    FeedStore.getInstance().put(feedInfo);
                    if (isNeedCreatePlayList()) {
                        data.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_TIMELINE.getValue());
                        data.putInt("me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", position);
                        data.putString("me.papa.fragment.ARGUMENT_EXTRA_PID", getSimpleName());
                    }
                    data.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID", feedInfo.getPost().getId());
                    data.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE", FeedType.Post.getValue());
                    if (isPublish) {
                        data.putBoolean("me.papa.fragment.ARGUMENT_EXTRA_COMMENT", isPublish);
                    }
                    openFeedDetail(feedInfo, data);
                }
            }
        };
    }

    @Override
    public void onProgress(AudioInfo model, int progress) {
        super.onProgress(model, progress);
        // The shared helper moves the bound progress bar along with playback.
        progressBindHelper.onProgress(model, progress);
    }

    /**
     * Ignored until the header views exist, since updatePlayButtons needs them.
     */
    @Override
    public void onResetPlayList() {
        if (randomPlayLayout != null) {
            updatePlayButtons();
        }
    }

    /**
     * The subscribe flag chooses the direction of the request through isSubscribe. On success the
     * local state, count and button change first, and the updated response is then saved back into
     * TagDetailStore.
     */
    protected synchronized void subscribeTag(final boolean subscribe) {
        new TagSubscribeRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {

            @Override
            protected void onResponse(ApiResponse<Meta> response) {
                ResponseMessage.show(AppContext.getContext(), response);
            }

            @Override
            protected void onSuccess2(Meta result) {
                // The state changes only after the server confirms, so a failed request leaves the
                // button as it was.
                subscribed = subscribe;
                if (!subscribed) {
                    // 设置了取消标签收听，位置重置一下
                    Variables.setSubscribePosition(position);
                }
                updateFollowButton();
                if (subscribe) {
                    subscribeCount++;
                    updateCounts();
                    Toaster.toastShort(R.string.follow_tag_success);
                } else {
                    subscribeCount--;
                    updateCounts();
                }
                // The cached channel detail is updated only when the stored response has a channel
                // with a non-empty name.
                if (tagDetailResponse != null) {
                    tagDetailResponse.setSubscribeCount(subscribeCount);
                    if (tagDetailResponse.getStag() != null) {
                        if (!TextUtils.isEmpty(tagDetailResponse.getStag().getTag())) {
                            TagDetailStore.getInstance().put(TagDetailStore.getId(tagDetailResponse), tagDetailResponse);
                        }
                    }
                }
            }

        }) {

            @Override
            public boolean isSubscribe() {
                return subscribe;
            }
        }.perform(tag);
    }

    protected void showAdapterDialog() {
        // The apply-editor item is offered only when the user has no authority for this channel
        // and has not applied here already.
        boolean canApplyEditor = !Variables.hasAuthority(tag) && !editorApplied;
        List<String> items = new ArrayList<String>(2);
        if (canApplyEditor) {
            items.add(AppContext.getContext().getString(R.string.apply_editor));
        }
        items.add(AppContext.getContext().getString(R.string.unfollow));
        new PapaDialogBuilder(getActivity()).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Adding 1 when the first item is missing maps the positions onto fixed cases.
                // Example: with only "unfollow" shown, which = 0 becomes case 1.
                switch (which + (canApplyEditor ? 0 : 1)) {
                    case 0:
                        // apply editor
                        applyEditor();
                        break;
                    case 1:
                        // unfollow tag
                        subscribeTag(false);
                        AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "c_unfollow");
                        break;
                }
            }

        }).create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_compose:
                onPublishClick();
                break;
            case R.id.channel_header_image:
                // The header image does something only when a jump target exists. It turns the
                // target into a GotoPage push, logs statistics and the ad click, and then opens
                // the page with the activity animation.
                if (isBackgroundHasGotoPage()) {
                    PushParam param = new PushParam();
                    PushInfo pushInfo = new PushInfo();
                    pushInfo.setType(PushType.GotoPage.getValue());
                    param.setApptitle(String.valueOf(gotoPageInfo.getGotoPageName()));
                    param.setAppmsg(gotoPageInfo.getParam());
                    GatherUtil.saveStatisticLog(gotoPageInfo.getStatistics());
                    logTagHeaderAd(stagInfo != null ? stagInfo.getTag() : null);
                    pushInfo.setParam(param);
                    GotoPageUtil.gotoPage(this, getActivity(), pushInfo);
                    FragmentUtils.activityAnimate(getActivity(), null);
                }
                break;
            case R.id.operation_layout:
                onOperationClick();
                break;
            case R.id.random_play_layout:
                onRandomPlayClick();
                break;
        }
    }

    @Override
    public void showPublisherMenu() {
        // The same tag preset as onPublishClick, but without the login check or click logging.
        HashSet<String> selectedTags = new HashSet<String>();
        selectedTags.add(tag);
        getPublisherHelper().setTags(selectedTags);
        getPublisherHelper().showMenu(this);
    }

    @Override
    public void dismissPopup(String key) {
        if (getActivity() == null) {
            return;
        }
        // A known key closes only that guide and returns when it was showing. A null or unmatched
        // key, or a guide already closed, falls through to closing every guide that was shown.
        if (StringUtils.equals("guide_channel_follow", key)) {
            if (followGuideWindow != null && followGuideWindow.isShowing()) {
                followGuideWindow.dismiss();
                return;
            }
        }
        if (StringUtils.equals("guide_channel_publisher", key)) {
            if (publisherGuideWindow != null && publisherGuideWindow.isShowing()) {
                publisherGuideWindow.dismiss();
                return;
            }
        }
        if (followGuideShown) {
            if (followGuideWindow != null && followGuideWindow.isShowing()) {
                followGuideWindow.dismiss();
            }
        }
        if (publisherGuideShown) {
            if (publisherGuideWindow != null && publisherGuideWindow.isShowing()) {
                publisherGuideWindow.dismiss();
            }
        }
    }

    @Override
    public void beforeScroll(boolean top, int height) {
        // Any scroll closes the guide popups.
        dismissPopup(null);
    }

    @Override
    public void scrollToTop() {
        if (getView() != null) {
            if (refreshListView != null) {
                // Honeycomb and later: the pull header is made visible and the list scrolls
                // smoothly to the very top. Older versions scroll smoothly and then also jump to
                // position 0.
                if (Utils.hasHoneycomb()) {
                    refreshListView.getHeaderLayout().setVisibility(View.VISIBLE);
                    ((ListView) refreshListView.getRefreshableView()).smoothScrollToPositionFromTop(0, 0);
                } else {
                    ((ListView) refreshListView.getRefreshableView()).smoothScrollToPosition(0);
                    ((ListView) refreshListView.getRefreshableView()).setSelection(0);
                }
            }
        }
    }

}
