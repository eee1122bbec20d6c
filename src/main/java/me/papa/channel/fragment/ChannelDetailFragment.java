/*
 * Shows one channel, identified by the tag in refer: a header with cover image, description,
 * counts, sign-in, follow and random-play controls, plus a paged feed list. Loading has two
 * stages. ChannelInfoRequest fills the header fields and, on success, calls loadFeed(true), which
 * runs ChannelFeedRequest; loading more, pulling to refresh and returning from screens that
 * changed posts go back through loadFeed or the info request. A handler message 1006, re-queued
 * every three minutes while resumed, sends an online beat, and click handlers send login-dependent
 * actions to requests whose callbacks update the subscription, sign-in and editor state held in
 * fields.
 */
package me.papa.channel.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import me.papa.adapter.DiscoveryAdapter;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ApplyEditorRequest;
import me.papa.api.request.ChannelAuthorityRequest;
import me.papa.api.request.ChannelFeedRequest;
import me.papa.api.request.ChannelInfoRequest;
import me.papa.api.request.ChannelOnlineBeatRequest;
import me.papa.api.request.TagSubscribeRequest;
import me.papa.api.request.channel.ChannelSignInRequest;
import me.papa.detail.enums.FromType;
import me.papa.enumeration.ChannelType;
import me.papa.fragment.BaseListFragment;
import me.papa.guide.GuidePopupListener;
import me.papa.guide.GuidePopupWindow;
import me.papa.home.callbacks.ChannelAuthorityCallbacks;
import me.papa.http.ResponseMessage;
import me.papa.listener.AlbumLinkClickListener;
import me.papa.listener.BindSeekBarListener;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.ChannelInfoResponse;
import me.papa.model.ChannelSignInfo;
import me.papa.model.DiscoveryInfo;
import me.papa.model.FeedInfo;
import me.papa.model.GotoPageInfo;
import me.papa.model.Meta;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.model.StagInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.push.PushType;
import me.papa.service.AuthHelper;
import me.papa.service.PreloadService;
import me.papa.store.AlbumStore;
import me.papa.store.ChannelStore;
import me.papa.store.StagStore;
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
import me.papa.widget.dialog.ChannelSignInDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class ChannelDetailFragment extends BaseListFragment implements GuidePopupListener{
    public static final String ARGUMENTS_KEY_EXTRA_FORCE_NEW = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_FORCE_NEW";
    public static final String ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE";
    public static final String ARGUMENTS_KEY_EXTRA_TAG = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG";
    public static final String ARGUMENTS_KEY_EXTRA_POSITION = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_POSITION";
    public static final String ARGUMENTS_KEY_EXTRA_TOP_FEED = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_TOP_FEED";
    public static final String ARGUMENT_EXTRA_COUNT = "me.papa.fragment.ARGUMENT_EXTRA_COUNT";
    /**
     * Header inflated in addHeader and added to the list; bindViews looks up every header widget
     * from it.
     */
    private ViewGroup headerView;
    private ViewGroup rootView;

    private ViewGroup randomPlayLayout;
    private EditorLayout editorLayout;
    private ViewGroup signInLayout;
    private TextView signInText;
    private TextView papaCountText;
    private TextView followerCountText;
    private ViewGroup operationLayout;
    private ImageView operationIcon;
    private TextView operationButton;
    /**
     * Created in the action bar's customViewRight, so it stays null until the action bar builds
     * its right view; showGuidePopup checks for that.
     */
    ActionbarButton publishButton;
    private ViewGroup photoLayout;
    private PaImageView headerImage;
    private TextView descriptionText;
    private ViewGroup infoLayout;
    private ViewGroup bottomLayout;
    private View separatorRight;
    private View separatorBottom;
    private ViewGroup actionLayout;
    private TextView onlineNowText;
    private TextView onlineRankText;
    private TextView hotText;
    private TextView newText;
    private TextView playButton;
    private ImageView randomPlayIcon;

    /**
     * Taken from the arguments; when true, the header's action and sign-in rows stay hidden even
     * for a hot channel.
     */
    private boolean forceNew;
    /**
     * List position passed in by the caller; -1 when absent. Only setSubscribed uses it, recording
     * it in Variables after an unfollow.
     */
    private int position = -1;
    /**
     * Post and follower counts come from the channel info response and are then adjusted locally
     * (unfollow, follow, post removed) without refetching.
     */
    private int postCount;

    private int subscribeCount;
    private boolean subscribed;
    private boolean signedIn;
    /**
     * Set only once the matching popup has actually been shown; dismissPopup(null) closes only
     * popups whose flag is set.
     */
    private boolean publishGuideShown;
    private boolean followGuideShown;
    /**
     * Set after a successful editor application so the follow dialog stops offering the apply
     * option for the rest of this fragment's life.
     */
    private boolean editorApplied;

    private DiscoveryAdapter adapter;
    private ChannelInfoRequest channelInfoRequest;
    private ChannelInfoCallbacks channelInfoCallbacks;
    private ChannelFeedRequest feedRequest;
    private ChannelFeedCallbacks channelFeedCallbacks;

    private ProgressBindHelper progressBindHelper = new ProgressBindHelper();
    private GuidePopupWindow followGuidePopup;
    private GuidePopupWindow publishGuidePopup;
    private ChannelOnlineBeatRequest onlineBeatRequest;

    private String coverImageUrl;
    private GotoPageInfo gotoPageInfo;
    private StagInfo stagInfo;
    private ChannelSignInDialog signInDialog;
    /**
     * Last channel info response. It is stored even when the fragment is not resumed, and the
     * online-count and subscribe-count updates write back into it.
     */
    private ChannelInfoResponse channelInfo;

    @Override
    public void beforeScroll(int firstVisibleItem) {
        // Any scroll closes whichever guide popup is showing.
        dismissPopup(null);
    }

    @Override
    protected void constructAndPerformRequest(boolean showLoading, boolean isRefresh) {
        // showLoading means a full reload: channel info is fetched first and its success handler
        // loads the feed from the start. Otherwise only the next feed page is requested and
        // appended.
        if(showLoading){
            channelInfoRequest.perform(refer);
        }else{
            loadFeed(showLoading);
        }
    }

    @Override
    protected void createPreviewList(int startStamp, int index, PostInfo postInfo) {
        // Builds the preview list from post items only; other discovery types and items without a
        // post are skipped, so listIndex counts posts, not adapter rows. For rows [post, album,
        // post], the first post gets listIndex 0 and the third row's post gets 1.
        if(!getFeedAdapter().isEmpty()){
            PostList postList = new PostList();
            for (int i = 0; i < getFeedAdapter().getListCount(); i++) {
                DiscoveryInfo discoveryInfo = getFeedAdapter().getListItem(i);
                if(StringUtils.equals(discoveryInfo.getType(), DiscoveryInfo.DiscoveryType.Post.getValue())
                        && discoveryInfo.getPost() != null){
                    PostInfo post = discoveryInfo.getPost();
                    post.setListIndex(postList.size());
                    // index is compared with the adapter row, so with index 2 the post in row 2
                    // takes postInfo's from value.
                    if(index == i && postInfo != null){
                        post.setFrom(postInfo.getFrom());
                    }
                    postList.add(post);
                }
            }
            previewManager.setPid(getSimpleName());
            previewManager.setPreviewList(postList);
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void initHandler()
    {
        // Only message 1006 reaches onOnlineBeat; every other what value returns early from the
        // default branch, and case 1006 falls through to the call after the switch.
        handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                default:
                    return;
                case 1006:
                }
                onOnlineBeat();
            }
        };
    }

    @Override
    public void dismissPopup(String guideKey) {
        if(getActivity() == null){
            return;
        }
        // A known key closes only that popup when it is showing. A null or any other key falls to
        // the last branch, which closes both popups that were shown.
        if(StringUtils.equals("guide_channel_follow", guideKey)
                && followGuidePopup != null
                && followGuidePopup.isShowing()){
            followGuidePopup.dismiss();
        }else if(StringUtils.equals("guide_channel_publish", guideKey)
                && publishGuidePopup != null
                && publishGuidePopup.isShowing()){
            publishGuidePopup.dismiss();
        }else{
            if(followGuideShown && followGuidePopup != null && followGuidePopup.isShowing()){
                followGuidePopup.dismiss();
            }

            if(publishGuideShown && publishGuidePopup != null && publishGuidePopup.isShowing()){
                publishGuidePopup.dismiss();
            }
        }
    }

    @Override
    protected void fillPlayList() {
        String tag = playListManager.getTag();
        // When the play list belongs to another tag, the preview list is used as is. Only when the
        // tag is empty or this channel's refer does the random order apply.
        if(!TextUtils.isEmpty(tag) && !StringUtils.equals(tag, refer)){
            playListManager.fillWithPreviewList();
        }else{
            PostList postList = new PostList();
            // Each random index picks an adapter row, and the post found there is stamped with
            // this channel's refer, the random-play from value and type "tag". Rows without a post
            // are skipped, so listIndex stays dense: indices [4, 1, 7] where row 1 has no post
            // give listIndex 0 and 1.
            if(playListManager.hasRandomIndices()){
                int count = playListManager.getRandomIndicesCount();
                if(!getFeedAdapter().isEmpty()){
                    for (int i = 0; i < count; i++) {
                        int index = playListManager.getRandomIndex(i);
                        PostInfo postInfo = getFeedAdapter().getListItem(index).getPost();
                        if(postInfo != null){
                            postInfo.setRefer(refer);
                            postInfo.setFrom("channl_rnd");
                            postInfo.setType("tag");
                            postInfo.setListIndex(postList.size());
                            postList.add(postInfo);
                        }
                    }
                }
                playListManager.setPlayList(postList);
            }else{
                playListManager.fillWithPreviewList();
            }
        }
        // Runs after both branches so the play list that was just built is saved.
        PreloadService.savePlayListService();
    }

    private boolean isSubscribed(){
        return subscribed;
    }

    private void toggleRandomPlay(){
        // Stays 0 unless random indices already exist, in which case the manager's current index
        // is reused.
        int index = 0;
        // Pressing while this channel's random play is sounding stops the audio, clears the
        // playing tag and drops the random order, so the next start shuffles again.
        if(playListManager.isPlayingTag(refer) && audioPlayer.isPlaying()){
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_stop_random_play");
            playListManager.setPlayingTag(false, null);
            audioPlayer.forceStopAudio(true);
            audioPlayer.reset();
            playListManager.clearRandomIndices();
        }else{
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_start_random_play");
            audioPlayer.setCurrentPid(this.getSimpleName());
            int feedCount = getFeedAdapter().getCount();
            // An empty feed returns before the play button is refreshed, so nothing changes on
            // screen.
            if(feedCount == 0){
                return;
            }
            DiscoveryInfo firstDiscovery = getFeedAdapter().getListItem(0);
            PostInfo firstPlayPost = firstDiscovery.getPost();

            previewManager.clear();
            playListManager.clear();
            if(playListManager.hasRandomIndices()){
                index = playListManager.getIndex();
            }else{
                playListManager.createRandomIndices(feedCount);
            }
            // The tag must be set to refer before fillPlayList runs; otherwise fillPlayList would
            // take the branch for another tag and ignore the random order.
            playListManager.setTag(refer);
            createPreviewList(FromType.FROM_PLAYLIST.getValue(), index, firstPlayPost);
            fillPlayList();
            playListManager.setPlaying(true);
            audioPlayer.playPlayList(true);
        }
        updatePlayButton();
    }

    private void updateHeaderView(){
        // An empty cover URL leaves whatever image is already set; the click listener is attached
        // either way.
        if(!TextUtils.isEmpty(coverImageUrl)){
            headerImage.setUrl(coverImageUrl);
        }
        headerImage.setOnClickListener(this);
        if(stagInfo != null){
            if(!TextUtils.isEmpty(stagInfo.getDescription())){
                // Line breaks become <br> because Html.fromHtml treats raw CRLF as ordinary
                // whitespace. Links in the description become clickable through the custom
                // movement method.
                CharSequence text = Html.fromHtml(stagInfo.getDescription().replaceAll("\r\n", "<br>"));
                descriptionText.setText(text);
                descriptionText.setMovementMethod(CustomLinkMovementMethod.getInstance());
                descriptionText.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the description's space in the header layout
                // when there is no text.
                descriptionText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean isHot(){
        return stagInfo != null && stagInfo.isHot();
    }

    private ChannelFeedRequest createFeedRequest(AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callbacks)
    {
        return new ChannelFeedRequest(this, R.id.request_id_channel_feed, callbacks){

            @Override
            protected DiscoveryInfo processItem(DiscoveryInfo info) {
                // Every post in the feed is stamped with this channel's refer, type "tag" and the
                // item's top flag before the base processing, so later play and preview lists can
                // find where it came from.
                if(info.isPostType()){
                    info.getPost().setRefer(ChannelDetailFragment.this.refer);
                    info.getPost().setType("tag");
                    info.getPost().setChannelTop(info.isTop());
                }
                return super.processItem(info);
            }

            @Override
            protected String getPath()
            {

                // The endpoint follows isHot() each time the path is asked for, so a stagInfo
                // loaded by the channel info request decides between the hot and new timelines.
                if(isHot()){
                    return "timeline/tag/hot_new";
                }else{
                    return "timeline/tag/new_new";
                }
            }
        } ;
    }

    private void bindViews(View view){
        actionLayout = (ViewGroup) view.findViewById(R.id.action_layout);
        onlineNowText = (TextView) view.findViewById(R.id.channel_online_now);
        onlineNowText.setOnClickListener(this);
        onlineRankText = (TextView) view.findViewById(R.id.channel_online_rank);
        onlineRankText.setOnClickListener(this);
        hotText = (TextView) view.findViewById(R.id.channel_hot);
        hotText.setOnClickListener(this);
        newText = (TextView) view.findViewById(R.id.channel_new);
        newText.setOnClickListener(this);
        photoLayout = (ViewGroup) view.findViewById(R.id.photo_layout);

        editorLayout = (EditorLayout) view.findViewById(R.id.editor_layout);
        // Hidden until showEditors receives a non-empty editor list.
        editorLayout.setVisibility(View.GONE);

        signInLayout = (ViewGroup) view.findViewById(R.id.sign_in_layout);
        signInLayout.setOnClickListener(this);
        signInText = (TextView) view.findViewById(R.id.sign_in_text);
        papaCountText = (TextView) view.findViewById(R.id.papa_count);
        followerCountText = (TextView) view.findViewById(R.id.follower_count);
        headerImage = (PaImageView) view.findViewById(R.id.header_image);
        descriptionText = (TextView) view.findViewById(R.id.text);
        descriptionText.setLinkTextColor(AppContext.getColor(R.color.red));

        infoLayout = (ViewGroup) view.findViewById(R.id.info_layout);
        bottomLayout = (ViewGroup) view.findViewById(R.id.bottom_layout);
        separatorRight = view.findViewById(R.id.separator_right);
        separatorBottom = view.findViewById(R.id.separator_bottom);

        operationLayout = (ViewGroup) view.findViewById(R.id.operation_layout);
        operationLayout.setOnClickListener(this);
        operationButton = (TextView) view.findViewById(R.id.operation_button);
        operationIcon = (ImageView) view.findViewById(R.id.operation_icon);

        randomPlayLayout = (ViewGroup) view.findViewById(R.id.random_play_layout);
        randomPlayLayout.setOnClickListener(this);
        playButton = (TextView) view.findViewById(R.id.play_button);
        randomPlayIcon = (ImageView) view.findViewById(R.id.random_play_icon);
    }

    private void logHeaderAdClick(String tag){
        // An empty tag logs nothing; otherwise the tag is sent as the "name" parameter of the
        // header-ad click event.
        if(!TextUtils.isEmpty(tag)){
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", tag);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_channel_header_ad", map);
        }
    }

    private void showEditors(List<UserInfo> users){
        // A null or empty list leaves the layout as it was, hidden after bindViews.
        if(!CollectionUtils.isEmpty(users)){
            editorLayout.setVisibility(View.VISIBLE);
            editorLayout.setEditorList(this, users);
        }
    }

    private void showSignInDialog(ChannelSignInfo signInfo){
        // One dialog instance is created lazily and reused, with create(signInfo) rebuilt on each
        // sign-in.
        if(signInDialog == null){
            signInDialog = new ChannelSignInDialog(getActivity());
        }
        signInDialog.create(signInfo).show();
    }

    private void onPublishClick(){
        dismissPopup(null);
        // Logged-in users get the publisher menu pre-tagged with only this channel; others are
        // sent to login, if the fragment is still attached.
        if(AuthHelper.getInstance().isLogined()){
            HashSet<String> tags = new HashSet<String>();
            tags.add(refer);
            getPublisherHelper().setTags(tags);
            getPublisherHelper().showMenu(this);
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_publish");
        }else if(getActivity() != null){
            LoginRegisterActivity.showUp(getActivity());
        }
    }

    private void onOperationClick(){
        dismissPopup(null);
        if(AuthHelper.getInstance().isLogined()){
            // A subscribed user sees the settings dialog (apply for editor or unfollow). An
            // unsubscribed user is followed at once; the button changes only when the request
            // succeeds.
            if(isSubscribed()){
                showFollowDialog();
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_channel_setting");
            }else{
                setSubscribed(true);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_follow_channel");
            }
        }else if(getActivity() != null){
            LoginRegisterActivity.showUp(getActivity());
        }
    }

    private void onRandomPlayClick(){
        dismissPopup(null);
        // Throttled so rapid taps cannot start and stop playback in quick succession; the
        // play-list timer stop flag is cleared before toggling.
        if(checkClickThrottle()){
            playListManager.setTimerStop(false);
            toggleRandomPlay();
        }
    }

    private void updateCounts(){
        papaCountText.setText(AppContext.getString(R.string.channel_papa_count, postCount));
        followerCountText.setText(AppContext.getString(R.string.channel_subscribe_count, subscribeCount));
    }

    private void openOnlineFragment()
    {
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
        if(channelInfo != null){
            bundle.putInt(ARGUMENT_EXTRA_COUNT, channelInfo.getOnlineCount());
        }
        // Request code 109 is matched in onActivityResult, which reads back an updated online
        // count.
        FragmentUtils.navigateToInNormalActivityForResult(this, new ChannelOnlineFragment(), bundle, 109);
    }

    private void openRankFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
        FragmentUtils.navigateToInNormalActivity(getActivity(), new ChannelRankFragment(), bundle);
    }

    private void openHotFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
        FragmentUtils.navigateToInNormalActivity(getActivity(), new ChannelHotFragment(), bundle);
    }

    private void openNewFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
        FragmentUtils.navigateToInNormalActivity(getActivity(), new ChannelNewFragment(), bundle);
    }

    private void openScoreFragment(){
        Bundle bundle = new Bundle();
        bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
        FragmentUtils.navigateToInNormalActivity(getActivity(), new ChannelScoreFragment(), bundle);
    }

    private void requestSignIn(){
        // The dialog is shown only for a non-null result while the fragment is still attached.
        new ChannelSignInRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<ChannelSignInfo>(){

            @Override
            protected void onSuccess2(ChannelSignInfo result) {
                if(result != null && ChannelDetailFragment.this.getActivity() != null){
                    showSignInDialog(result);
                }
            }
        }).perform(refer);
    }

    private void handleSignIn(){
        // A second tap after signing in opens the score screen instead of signing in again.
        if(signedIn){
            openScoreFragment();
        }else{
            requestSignIn();
            // Marked signed in straight after the request is sent, before any response, so the
            // label changes immediately and a repeat tap goes to the score screen.
            signedIn = true;
            updateSignInText();
        }
    }

    private void updateSignInText(){
        signInText.setText(signedIn ? R.string.sign_in_done : R.string.channel_sign_in);
    }

    private void onSignInLayoutClick(){
        if(AuthHelper.getInstance().isLogined()){
            handleSignIn();
        }else if(getActivity() != null){
            LoginRegisterActivity.showUp(getActivity());
        }
    }

    private void onOnlineClick(){
        if(AuthHelper.getInstance().isLogined()){
            openOnlineFragment();
        }else if(getActivity() != null){
            LoginRegisterActivity.showUp(getActivity());
        }
    }

    private void showHeaderViews(){
        actionLayout.setVisibility(View.VISIBLE);
        signInLayout.setVisibility(View.VISIBLE);
        separatorRight.setVisibility(View.VISIBLE);
        separatorBottom.setVisibility(View.VISIBLE);
    }

    private void hideHeaderViews(){
        actionLayout.setVisibility(View.GONE);
        signInLayout.setVisibility(View.GONE);
        separatorRight.setVisibility(View.GONE);
        separatorBottom.setVisibility(View.GONE);
    }

    private void loadFeed(boolean showLoading){
        // Returns early when detached, when a load is already running, or when offline; offline
        // also toasts and resets the pull-to-refresh list so its spinner stops.
        if (getActivity() == null)
        {
            Log.d(pageName, "Fragment not attached to Activity");
            return;
        }
        if (isLoading)
        {
            Log.d(pageName, "Is loading already set, not performing request");
            return;
        }

        if(!NetworkUtil.hasConnection()){
            Toaster.toastLong(R.string.error_network_unknown);
            if(getListView() != null){
                getListView().reset();
            }
            return;
        }
        // The callbacks and the request are created once and reused; only their clear and cache
        // flags change per call.
        if(channelFeedCallbacks == null){
            channelFeedCallbacks = new ChannelFeedCallbacks();
        }
        if(feedRequest == null){
            feedRequest = createFeedRequest(channelFeedCallbacks);
        }
        // A full load (showLoading true) replaces the list and uses the cache; a load-more call
        // appends and skips the cache.
        feedRequest.setClearOnAdd(showLoading);
        feedRequest.setNeedCache(showLoading);
        channelFeedCallbacks.setClearOnAdd(showLoading);
        feedRequest.perform(refer);
    }

    /**
     * Receives feed pages. onRequestStart and onRequestFinished each call toggleLoading, so one
     * request flips isLoading on and back off.
     */
    private class ChannelFeedCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>>
    {

        private boolean clearOnAdd;

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<DiscoveryInfo>> apiResponse) {
            ResponseMessage.show(apiResponse);
        }

        @Override
        protected void onSuccess2(BaseListResponse<DiscoveryInfo> response) {
            // Clearing happens in the success handler, so the old rows stay visible until the new
            // page arrives.
            if(clearOnAdd){
                getFeedAdapter().clearItem();
            }

            if(response != null){
                LooseListResponse<DiscoveryInfo> looseListResponse = response.getLooseListResponse();
                if(looseListResponse != null){
                    final List<DiscoveryInfo> itemList = looseListResponse.getList();
                    // An empty page adds nothing, but the cursor and has-more flag are still
                    // updated from it.
                    if (!CollectionUtils.isEmpty(itemList)){
                        getFeedAdapter().addItem(itemList);
                    }
                    setNextCursorId(looseListResponse.getNextCursorId());
                    setNeedLoadMore(looseListResponse.getHasMore());
                }
            }
            // Reset after each success so later pages append even if setClearOnAdd is not called
            // again.
            clearOnAdd = false;
            updateEmptyView();
            getFeedAdapter().notifyDataSetChanged();
            // The load-more footer is shown only while the server reports more items.
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

    private void onOnlineBeat(){
        // The next beat is queued before this one is sent, so the three-minute cycle (180000 ms)
        // continues until onPause removes the message.
        handler.sendEmptyMessageDelayed(1006, 180000L);
        sendOnlineBeat();
    }

    private void sendOnlineBeat()
    {
        // Nothing is sent or rescheduled for an empty refer.
        if (!TextUtils.isEmpty(refer))
        {
            if (onlineBeatRequest == null)
            {
                onlineBeatRequest = new ChannelOnlineBeatRequest(this, new AbstractApiCallbacks<String>(){

                    @Override
                    protected void onSuccess2(String s)
                    {
                    }

                });
            }
            // The last beat time lives in Variables, shared outside this fragment, so beats from
            // any screen count. If the last beat was 60000 ms ago, deltaTime is 60000 and the
            // queued message is replaced by one due in 120000 ms; only a gap of at least 180000 ms
            // sends a beat.
            long time = System.currentTimeMillis();
            long deltaTime = time - Variables.getLastOnlineBeatTime();
            if (deltaTime < 180000L)
            {
                handler.removeMessages(1006);
                handler.sendEmptyMessageDelayed(1006, 180000L - deltaTime);
            }
            else
            {
                Variables.setLastOnlineBeatTime(time);
                onlineBeatRequest.perform(refer);
            }
        }
    }

    /**
     * Refreshes both count labels, the follow button and the online label from the current fields.
     */
    private void refreshCounts(){
        updateCounts();
        updateFollowButton();
        updateOnlineText();
    }

    private void updateOnlineText(){
        if(channelInfo != null){
            int onlineCount = channelInfo.getOnlineCount();
            int color = AppContext.getColor(R.color.red);
            CharSequence text;
            // Counts over 999 use the short online string, 1 to 999 use the count string, and zero
            // or negative shows the plain online-now label. For 1500 the text is "1500" followed
            // by R.string.online; for 42 it is "42" followed by R.string.channel_online_count.
            if(onlineCount > 999){
                text = Html.fromHtml("<body><font color=\"" + color + "\">" + onlineCount + "</body>" + AppContext.getString(R.string.online));
            }else if(onlineCount > 0){
                text = Html.fromHtml("<body><font color=\"" + color + "\">" + onlineCount + "</body>" + AppContext.getString(R.string.channel_online_count));
            }else{
                text = AppContext.getString(R.string.channel_online_now);
            }

            onlineNowText.setText(text);
        }
    }

    /**
     * チャンネルの権限を取得
     *
     */
    private void checkAuthority()
    {
        // Runs only for a logged-in user with an attached activity; the result is handled by
        // ChannelAuthorityCallbacks.
        if (AuthHelper.getInstance().isLogined() && getActivity() != null){
            new ChannelAuthorityRequest(getActivity(), getLoaderManager(), new ChannelAuthorityCallbacks()).perform();
        }
    }

    private void applyEditor(){
        new ApplyEditorRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<String>(){

            @Override
            protected void onSuccess2(String s) {
                editorApplied = true;
                Toaster.toastLong(R.string.apply_editor_success);
            }

            @Override
            protected void onResponseError(ApiResponse<String> apiResponse) {
                // Errors are split into offline and server failure; either way editorApplied stays
                // false, so the option is offered again.
                if(!NetworkUtil.hasConnection()){
                    Toaster.toastLong(R.string.network_error_message);
                }else{
                    Toaster.toastLong(R.string.apply_editor_failed);
                }
            }
        }).perform(refer);
    }

    /**
     * Fields change only in onSuccess2, so a failed request leaves subscribed, the count and the
     * button as they were.
     */
    protected synchronized void setSubscribed(final boolean subscribe)
    {
        new TagSubscribeRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>(){

            @Override
            protected void onResponseError(ApiResponse<Meta> response) {
                ResponseMessage.show(response);
            }

            @Override
            protected void onSuccess2(Meta meta) {
                subscribed = subscribe;
                if (!subscribed)
                {
                    // Only an unfollow records this fragment's list position in Variables.
                    Variables.setSubscribePosition(position);
                }
                updateFollowButton();
                if (subscribe)
                {
                    // The follower count is adjusted locally by one rather than refetched; a
                    // follow also shows a success toast.
                    subscribeCount++;
                    updateCounts();
                    Toaster.toastShort(R.string.follow_tag_success);
                }
                else{
                    subscribeCount--;
                    updateCounts();
                }

                // The cached channel info gets the new count, and it is stored in ChannelStore
                // only when it has a stag with a non-empty tag, since ChannelStore.getId takes the
                // channel info.
                if(channelInfo != null){
                    channelInfo.setSubscribeCount(subscribeCount);
                    if(channelInfo.getStag() != null && !TextUtils.isEmpty(channelInfo.getStag().getTag())){
                        ChannelStore.getInstance().put(ChannelStore.getId(channelInfo), channelInfo);
                    }
                }
            }

        }
        )
        {
            // The request subclass reports the subscribe flag through isSubscribe, so the same
            // request type handles follow and unfollow.
            @Override
            public boolean isSubscribe()
            {
                return subscribe;
            }

        }
                .perform(refer);
    }

    protected DiscoveryAdapter getFeedAdapter(){
        // Created lazily, so the adapter exists whether the header, the list or a callback asks
        // first.
        if(adapter == null){
            adapter = new DiscoveryAdapter(getActivity(), this);
        }

        return adapter;
    }

    final void updateFollowButton(){
        // A subscribed channel shows the settings label and icon, since tapping then opens the
        // follow dialog instead of following.
        if(isSubscribed()){
            operationButton.setText(R.string.channel_setting);
            operationIcon.setImageResource(R.drawable.channel_detail_setting);
        }else{
            operationButton.setText(R.string.channel_follow);
            operationIcon.setImageResource(R.drawable.channel_detail_follow);
        }
    }

    private void updatePlayButton(){
        if(playListManager.isPlayingTag(refer) && audioPlayer.isPlaying()){
            playButton.setText(R.string.channel_stop);
            randomPlayIcon.setImageResource(R.drawable.channel_random_stop);
        }else{
            playButton.setText(R.string.random_play);
            randomPlayIcon.setImageResource(R.drawable.channel_random_play);
        }
    }

    protected void showFollowDialog(){
        // The apply-for-editor item appears only when the user lacks authority for this tag and
        // has not applied in this fragment.
        boolean canApply = !Variables.hasAuthority(refer) && !editorApplied;
        List<String> titles = new ArrayList<String>(2);
        if(canApply){
            titles.add(AppContext.getString(R.string.apply_editor));
        }
        titles.add(AppContext.getContext().getString(R.string.unfollow));
        new PapaDialogBuilder(getActivity()).setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is shifted so case numbers stay fixed: with the apply item, 0 applies and
                // 1 unfollows; without it, the only item has which 0, and 0 + 1 = 1 selects
                // unfollow.
                switch (which + (canApply ? 0 : 1)){
                    case 0:
                        applyEditor();
                        break;
                    case 1:
                        setSubscribed(false);
                        AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "c_unfollow");
                        break;
                }
            }
        }).create().show();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(){

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                // The action bar's right view holds the publish button; updateFollowButton also
                // runs here, after the header widgets it sets have been bound.
                View view = inflater.inflate(R.layout.actionbar_text, container);
                publishButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                publishButton.setText(R.string.publish);
                publishButton.setOnClickListener(ChannelDetailFragment.this);
                updateFollowButton();
                return view;
            }

            @Override
            public String getTitle() {
                return refer;
            }

            @Override
            public void onHidePlayingView() {
                // When the playing view hides, the publish button's right margin is reset to the
                // normal margin, but only if its layout params support margins.
                if(publishButton != null && publishButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) publishButton.getLayoutParams();
                    params.rightMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
                    publishButton.requestLayout();
                }
            }
        };
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getFeedAdapter();
    }

    @Override
    public AlbumLinkClickListener getAlbumLinkClickListener() {
        return new AlbumLinkClickListener() {
            @Override
            public void onClick(AlbumInfo albumInfo, int position) {
                if(albumInfo != null){
                    // The album is put into AlbumStore before navigation, and the detail screen
                    // gets only its id plus index, previous page, refer and the hot channel type.
                    AlbumStore.getInstance().put(albumInfo);
                    Bundle args = new Bundle();
                    args.putInt("me.papa.fragment.ARGUMENT_EXTRA_INDEX", position);
                    args.putString("me.papa.fragment.ARGUMENT_EXTRA_PREVIOUS", getSimpleName());
                    args.putString("me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID", albumInfo.getId());
                    args.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
                    args.putInt(ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE, ChannelType.CHANNEL_HOT.getValue());
                    FragmentUtils.navigateToInNewActivity(getActivity(), new AlbumDetailFragment(), args);
                }
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_channel_detail;
    }

    public PullToRefreshListView getListView() {
        return listView;
    }

    /** The controller's progress reaches onProgress, which moves the playing row's bar. */
    @Override
    protected boolean needProcessListener() {
        return true;
    }

    @Override
    public BindSeekBarListener getSeekBarListener() {
        return new BindSeekBarListener()
        {

            @Override
            public void bind(ProgressBar progressBar)
            {
                // Each row's progress bar is registered with the shared ProgressBindHelper, which
                // onProgress later updates.
                progressBindHelper.bindAdapterSeekBar(progressBar);
            }
        };
    }

    @Override
    protected int getHeaderLayoutResource(){
        return R.layout.layout_channel_detail_header;
    }

    public boolean hasGotoPage() {
        return gotoPageInfo != null;
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            // The header is added as non-selectable, so tapping it is not treated as a list item
            // click. bindViews must run before updateHeaderView, which uses the bound views.
            headerView = (ViewGroup) inflater.inflate(getHeaderLayoutResource(), null, false);
            listView.addHeaderView(headerView, null, false);
            bindViews(headerView);
            updateHeaderView();
        }
    }

    @Override
    protected void setupRefreshListener() {
        if (listView != null)
        {
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView){
                    // Pull-to-refresh reloads channel info with clearOnAdd false, so the header
                    // rows keep their visibility; that success handler then reloads the feed with
                    // loadFeed(true).
                    dismissPopup(null);
                    channelInfoCallbacks.setClearOnAdd(false);
                    channelInfoRequest.perform(refer);
                    AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelDetailFragment.this, "refresh");
                }
            });
        }
    }

    @Override
    public boolean isNeedCreatePlayList() {
        return true;
    }

    /**
     * The publish button opens the publisher menu with this channel's tag.
     */
    @Override
    protected boolean needPublisher() {
        return true;
    }

    @Override
    public boolean isNeedShowPopup(String guideKey) {
        // A guide key with no saved value counts as needing to be shown.
        return Preferences.getInstance().getGuideKey(guideKey, true);
    }

    @Override
    protected void prepareFeedBundle(FeedInfo feedInfo, Bundle bundle) {
        if(bundle != null){
            // Feed detail screens receive this channel's refer and the hot channel type before the
            // base bundle setup.
            bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);
            bundle.putInt(ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE, ChannelType.CHANNEL_HOT.getValue());
        }
        super.prepareFeedBundle(feedInfo, bundle);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return true;
    }

    @Override
    protected boolean hasHeaderView() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        ViewGroup.LayoutParams onlineNowParams = onlineNowText.getLayoutParams();
        ViewGroup.LayoutParams onlineRankParams = onlineRankText.getLayoutParams();
        ViewGroup.LayoutParams hotParams = hotText.getLayoutParams();
        ViewGroup.LayoutParams newParams= newText.getLayoutParams();
        // The four action tabs each get a quarter of the screen width: 1080 px gives 270 px each.
        int width = PapaApplication.getScreenWidth() / 4;
        onlineNowParams.width = width;
        onlineRankParams.width = width;
        hotParams.width = width;
        newParams.width = width;

        ViewGroup.LayoutParams photoParams = photoLayout.getLayoutParams();
        // The photo height keeps the header's aspect ratio from two integer resources; multiplying
        // before dividing keeps integer precision.
        photoParams.height = PapaApplication.getScreenWidth() * AppContext.getInteger(R.integer.channel_header_height) / AppContext.getInteger(R.integer.channel_header_width);

        // Starts the online-beat cycle three minutes after creation.
        handler.sendEmptyMessageDelayed(1006, 180000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 109:
                // Only an OK result with an online-count extra, and loaded channel info, updates
                // the label; otherwise the count is left as it was.
                if ((resultCode != Activity.RESULT_OK) || (data == null)) {
                    break;
                }
                if (!data.hasExtra("me.papa.fragment.ARGUMENT_EXTRA_ONLINE_COUNT") || channelInfo == null) {
                    break;
                }
                channelInfo.setOnlineCount(data.getIntExtra("me.papa.fragment.ARGUMENT_EXTRA_ONLINE_COUNT", channelInfo.getOnlineCount()));
                updateOnlineText();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_compose:
                onPublishClick();
                break;
            case R.id.channel_hot:
                openHotFragment();
                break;
            case R.id.channel_new:
                openNewFragment();
                break;
            case R.id.channel_online_now:
                onOnlineClick();
                break;
            case R.id.channel_online_rank:
                openRankFragment();
                break;
            case R.id.header_image:
                // A header-image tap works only when a goto-page target and a stagInfo are both
                // present. It is wrapped as a GotoPage push so GotoPageUtil handles it like a
                // push, and the statistics and header-ad click are logged first.
                if(hasGotoPage() && stagInfo != null){
                    PushParam pushParam = new PushParam();
                    PushInfo pushInfo = new PushInfo();
                    pushInfo.setType(PushType.GotoPage.getValue());
                    pushParam.setApptitle(String.valueOf(gotoPageInfo.getGotoPageName()));
                    pushParam.setAppmsg(gotoPageInfo.getParam());
                    GatherUtil.saveStatisticLog(gotoPageInfo.getStatistics());
                    logHeaderAdClick(stagInfo.getTag());
                    pushInfo.setParam(pushParam);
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
            case R.id.sign_in_layout:
                onSignInLayoutClick();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            position = arguments.getInt(ARGUMENTS_KEY_EXTRA_POSITION, -1);
            // refer is trimmed, so stores and requests use the tag without surrounding spaces.
            refer = arguments.getString(ARGUMENTS_KEY_EXTRA_TAG).trim();
            // The local variable shadows the stagInfo field. Only gotoPageInfo is taken from the
            // cached tag here, and the field stays null until channel info arrives.
            StagInfo stagInfo = StagStore.getInstance().get(refer);
            if(stagInfo != null){
                gotoPageInfo = stagInfo.getGotoPage();
            }
            forceNew = arguments.getBoolean(ARGUMENTS_KEY_EXTRA_FORCE_NEW);
        }
        // Authority is requested before the channel info request exists; it runs separately and
        // feeds showFollowDialog's hasAuthority check.
        checkAuthority();
        channelInfoCallbacks = new ChannelInfoCallbacks();
        channelInfoRequest = new ChannelInfoRequest(getActivity(), getLoaderManager(), R.id.request_id_channel_info, channelInfoCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // listView and noResultView are assigned before super.onCreateView runs, and the inflated
        // rootView is returned instead of the superclass's result.
        rootView = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView)rootView.findViewById(R.id.list);
        noResultView = ((TextView)rootView.findViewById(R.id.no_result));
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        dismissPopup(null);
        // Stops the online-beat cycle and closes popups while the fragment is not in the
        // foreground.
        handler.removeMessages(1006);
    }

    @Override
    public void onProgress(AudioInfo audio, int progressData) {
        // Progress is posted to the handler, so the progress bar is updated on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBindHelper.onProgress(audio, progressData);
            }
        });
    }

    @Override
    protected void resetTagOnPlay(int index, boolean playing, AudioInfo audio) {
        // A play event for audio that is already playing clears the channel's playing tag;
        // otherwise this channel becomes the playing tag. A non-playing event resets the play
        // list, previews and random order.
        if (playing) {
            if (audio.isPlaying()) {
                playListManager.setPlayingTag(false, null);
            } else {
                playListManager.setPlayingTag(true, refer);
            }
        } else {
            playListManager.reset();
            previewManager.clear();
            playListManager.clearRandomIndices();
        }
    }

    @Override
    public void onResetPlayList() {
        // randomPlayLayout is null until the header is bound, so the button is refreshed only
        // after that.
        if(randomPlayLayout != null){
            updatePlayButton();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Any pending beat is removed before queuing a new one, so pausing and resuming never
        // stacks two cycles.
        handler.removeMessages(1006);
        handler.sendEmptyMessageDelayed(1006, 180000L);
        updatePlayButton();
        String topPostId = Variables.getChannelTopPostId();
        String untopPostId = Variables.getChannelUnTopPostId();
        // A removed post lowers the local post count by one at once; any of the four change
        // markers then reloads the feed from the start.
        String channelPostId = Variables.takeNeedRemovePostId();
        String unrecommendId = Variables.getUnRecommendId();
        if(!TextUtils.isEmpty(channelPostId)){
            postCount--;
            updateCounts();
            onListItemRemoved();
        }
        if(!TextUtils.isEmpty(topPostId)
                || !TextUtils.isEmpty(untopPostId)
                || !TextUtils.isEmpty(channelPostId)
                || !TextUtils.isEmpty(unrecommendId)){
            loadFeed(true);
        }
    }

    @Override
    public void refreshView(AudioInfo audio)
    {
        super.refreshView(audio);
        updatePlayButton();
    }

    @Override
    public void scrollToTop() {
        if(getView() != null && listView != null){
            // From Honeycomb on, the header layout is made visible and the list scrolls smoothly
            // to the top; older versions scroll smoothly and then jump with setSelection.
            if(Utils.hasHoneycomb())
            {

                listView.getHeaderLayout().setVisibility(View.VISIBLE);
                listView.getRefreshableView().smoothScrollToPositionFromTop(0, 0);
            }
            else
            {
                listView.getRefreshableView().smoothScrollToPosition(0);
                listView.getRefreshableView().setSelection(0);
            }
        }
    }

    @Override
    public void showGuidePopup() {
        if(getActivity() == null){
            return;
        }
        // Nothing is shown when detached, when neither guide is pending, or when the fragment is
        // not visible to the user.
        if(!isNeedShowPopup("guide_channel_follow") && !isNeedShowPopup("guide_channel_publish")){
            return;
        }

        if(!getUserVisibleHint()){
            return;
        }

        // The follow guide comes first; the publish guide is considered only once the follow guide
        // is no longer needed.
        if(isNeedShowPopup("guide_channel_follow")){
            if(followGuidePopup == null){
                followGuidePopup = new GuidePopupWindow(getActivity(), "guide_channel_follow", R.string.text_guide_channel_follow,
                        R.drawable.popup_middle);
            }
            if(operationButton != null){
                int width = operationButton.getWidth();
                // A width of 0 means the button has not been laid out yet, so it is measured with
                // unspecified specs instead.
                if(width == 0){
                    operationButton.measure(0, 0);
                    width = operationButton.getMeasuredWidth();
                }

                // Centers the popup under the button: a 300 px popup over a 100 px button gives
                // xOffset 100, shown at -100.
                int xOffset = (followGuidePopup.getWidth() - width) / 2;
                followGuidePopup.showAsDropDown(operationButton, -xOffset, 0);
                followGuideShown = true;
            }
        }else if(isNeedShowPopup("guide_channel_publish")){
            if(publishGuidePopup == null){
                publishGuidePopup = new GuidePopupWindow(getActivity(), "guide_channel_publish", R.string.text_guide_channel_publish,
                        R.drawable.popup_right);
            }
            if(publishButton != null){
                publishGuidePopup.showAsDropDown(publishButton);
                publishGuideShown = true;
            }
        }
    }

    private class ChannelInfoCallbacks extends AbstractApiCallbacks<ChannelInfoResponse>{


        /**
         * Starts true, so the first load sets header visibility; the refresh listener sets it to
         * false.
         */
        private boolean clearOnAdd = true;


        @Override
        protected void onResponseError(ApiResponse<ChannelInfoResponse> apiResponse) {
            ResponseMessage.show(apiResponse);
        }

        @Override
        protected void onSuccess2(ChannelInfoResponse result) {
            if(result != null){
                channelInfo = result;
                // Apart from channelInfo, fields and views are updated only while resumed; a
                // response arriving in the background leaves them as they were and starts no feed
                // load.
                if(isResumed()){
                    signedIn = result.isTrack();
                    subscribed = result.isSubscribed();
                    stagInfo = result.getStag();
                    postCount = result.getPostCount();
                    subscribeCount = result.getSubscribeCount();
                    if(stagInfo != null){
                        gotoPageInfo = stagInfo.getGotoPage();
                        coverImageUrl = stagInfo.getCoverImage();
                        //只有clearOnAdd为true的时候才需要显示隐藏头部，如果为false的话，则头部状态保持不变
                        if(clearOnAdd){
                            if(stagInfo.isHot() && !forceNew){
                                showHeaderViews();
                            }else{
                                hideHeaderViews();
                            }
                        }
                    }

                    // After the counts, header, sign-in label and editors are refreshed, the feed
                    // is reloaded from the start.
                    refreshCounts();
                    updateHeaderView();
                    updateSignInText();
                    showEditors(channelInfo.getEditors());
                    loadFeed(true);
                    // A user already subscribed has the follow guide marked as seen, so
                    // showGuidePopup moves straight to the publish guide.
                    if(isSubscribed() && isNeedShowPopup("guide_channel_follow")){
                        Preferences.getInstance().putGuideKey("guide_channel_follow", false, true);
                    }
                    showGuidePopup();
                }
            }
        }

        public void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

}
