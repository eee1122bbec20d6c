/*
 * Shows the user's timeline feed, lays posts still waiting to be published over it, and runs a
 * chain of one-time guide overlays. TimelineRequest fetches the "timeline" stream and caches it in
 * Feeds.json. After each response, TimelineCallbacks puts the pending posts back into the
 * FeedAdapter and updates the empty view. Broadcasts registered in onCreate reach
 * PendingPostReceiver, which either schedules a delayed re-read through PendingPostHandler or
 * refreshes the whole feed. The guide overlays are driven by stored preference numbers: onResume
 * inflates a guide's ViewStub when its number matches, and that guide's click listener moves the
 * numbers on to the next step.
 */
package me.papa.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.activity.FriendshipActivity;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.listener.OnNavSelectedListener;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.model.response.FeedListResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class MainFeedFragment
    extends BaseFeedFragment
{
    /**
     * Package-private so the nested click listeners can hide the inflated overlays through their
     * stubs.
     */
    ViewStub guideFirstStub;
    private ImageView guideFirstImage;
    ViewStub guideFeedStub;
    private ImageView guideFeedImage;
    private TextView guideFeedText;
    ViewStub guideFriendStub;
    private ImageView guideFriendImage;
    /**
     * A ViewStub can be inflated only once, so these flags stop later resumes of the same instance
     * from inflating a guide again.
     */
    private boolean guideFirstShown;
    private boolean guideFeedShown;
    private boolean guideFriendShown;
    /**
     * Uses message code 1 for a delayed pending-post reload; onPause removes codes 0 and 1 so
     * nothing queued runs while the fragment is paused.
     */
    Handler handler = new PendingPostHandler(this);
    /**
     * Registered in onCreate for two actions and unregistered in onDestroy, so it also hears
     * broadcasts while the fragment is paused.
     */
    private BroadcastReceiver pendingPostReceiver = new PendingPostReceiver(this);

    public MainFeedFragment()
    {
    }

    // Re-reads the pending posts shortly after a pending post change was broadcast.
    static void schedulePendingPostRefresh(MainFeedFragment fragment)
    {
        // Code 1 makes PendingPostHandler call showPendingPosts about 500 ms later. onPause
        // cancels it if it has not yet run.
        Message message = fragment.handler.obtainMessage(1);
        fragment.handler.sendMessageDelayed(message, 500L);
    }

    @Override
    protected final BaseListFragment.StreamingRequestCallbacks getRequestCallbacks()
    {
        // Every request made for this fragment reports back through callbacks that re-apply the
        // pending posts after the base response handling.
        return new TimelineCallbacks(this);
    }

    @Override
    protected final FeedAdapter.ViewMode getViewMode()
    {
        return FeedAdapter.ViewMode.FEED_NORMAL;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks callbacks)
    {
        // Passes true for the cache flag, so timeline responses are stored in and read from the
        // file from getCacheFileName.
        return new TimelineRequest(this, this, callbacks, true);
    }

    protected final int getMenuId()
    {
        return me.papa.R.id.menu_timeline;
    }

    protected final void showPendingPosts()
    {
        // When the filtered list is empty the adapter is not touched, so it keeps whatever pending
        // list it was last given.
        List pendingPosts = PendingPostService.filterPendingPosts(PendingPostService.getPendingPost());
        if (!CollectionUtils.isEmpty(pendingPosts))
        {
            ((FeedAdapter)super.getAdapter()).setPendingPost(pendingPosts);
            ((FeedAdapter)super.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected final String getCacheFileName()
    {
        // TimelineRequest.getCacheFile places this name inside the context's cache directory.
        return "Feeds.json";
    }

    @Override
    protected final void setupRefreshListener()
    {
        // Nothing is attached while the list view does not exist yet, so pull-to-refresh stays
        // unwired in that case.
        if (refreshListView != null)
            refreshListView.setOnRefreshListener(new PullRefreshListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Both actions go to the same receiver, which tells them apart by the intent action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_PENDING_POST_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_NEW_POST"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = super.onCreateView(inflater, container, bundle);
        guideFirstStub = (ViewStub)view.findViewById(me.papa.R.id.first_guide);
        guideFeedStub = (ViewStub)view.findViewById(me.papa.R.id.feed_guide);
        guideFriendStub = (ViewStub)view.findViewById(me.papa.R.id.friends_guide);
        WeiboInfo weibo;
        // The Weibo info comes from the user's extra data and is null whenever the user, the extra
        // or the Weibo entry is missing.
        UserInfo user = currentUser;
        if (user != null && user.getExtra() != null && user.getExtra().getWeibo() != null)
            weibo = user.getExtra().getWeibo();
        else
            weibo = null;
        // The bind prompt needs four things together: a signed-in user, a registration source
        // other than "Weibo" (case ignored), no Weibo account attached, and the recommend flag
        // still set.
        if (user != null && !StringUtils.equalsIgnoreCase(user.getRegisterSource(), "Weibo") && weibo == null && Preferences.getInstance(AppContext.getContext()).getRecommendBindSina())
        {
            int guideFirst = Preferences.getInstance(AppContext.getContext()).getGuideFirst();
            int guideFeed = Preferences.getInstance(AppContext.getContext()).getGuideFeed();
            // The prompt is also held back while a guide is pending: first guide at 1, or feed
            // guide at 2 or 3. This keeps the dialog from covering an overlay.
            if (guideFirst != 1 && guideFeed != 2 && guideFeed != 3)
            {
                (new android.app.AlertDialog.Builder(getActivity())).setTitle(me.papa.R.string.bind_dialog_sina_title).setMessage(getString(me.papa.R.string.recommend_bind_sina_message)).setPositiveButton(me.papa.R.string.bind_dialog_positive_btn, new BindSinaListener(this)).setNeutralButton(me.papa.R.string.recommend_bind_later, new BindLaterListener(this)).setCancelable(false).create().show();
                // The flag is cleared as soon as the dialog is shown, so later view creations skip
                // the prompt. The dialog cannot be cancelled, so the user must pick bind or later.
                Preferences.getInstance(AppContext.getContext()).saveRecommendBindSina(false);
            }
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches both registrations made in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pendingPostReceiver);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    @Override
    public void onResume()
    {
        // Shows the pending posts before any upload is resumed, so the adapter gets the current
        // list straight away.
        showPendingPosts(); //check the pending post
        List pendingposts = PendingPostService.filterPendingPosts(PendingPostService.getPendingPost());
        if (pendingposts != null)
        {
            List list = PendingPostService.filterPendingPosts(pendingposts);
            // Records each key already resumed. Only the first entry for a key that needs
            // configuring or uploading is resumed. For example, two entries with key "a" that both
            // need upload lead to a single resume call.
            Map map = new HashMap();
            for (PendingPost pendingPost : (List<PendingPost>) list)
            {
                if (map.get(pendingPost.getKey()) == null && (pendingPost.getNeedsConfigure() || pendingPost.getNeedsUpload()))
                {
                    PendingPostService.resumePendingPost(getActivity(), pendingPost);
                    map.put(pendingPost.getKey(), Boolean.TRUE);
                }
            }
        }
        // The preference is reset to 0 before the overlay is inflated, so the first guide appears
        // only once even for a new fragment instance.
        if (Preferences.getInstance(getActivity()).getGuideFirst() == 1 && !guideFirstShown)
        {
            Preferences.getInstance(getActivity()).setGuideFirst(0);
            View view = guideFirstStub.inflate();
            guideFirstShown = true;
            guideFirstImage = (ImageView)view.findViewById(me.papa.R.id.first_guide_image);
            // The image gets the publish context menu; tapping it hides the overlay and opens that
            // menu.
            guideFirstImage.setOnCreateContextMenuListener(new PublishMenuCreator(this));
            guideFirstImage.setOnClickListener(new FirstGuideClickListener(this));
        }
        if (Preferences.getInstance(getActivity()).getGuideFeed() == 2 && !guideFeedShown)
        {
            View feedGuide = guideFeedStub.inflate();
            guideFeedShown = true;
            guideFeedImage = (ImageView)feedGuide.findViewById(me.papa.R.id.feed_guide_image);
            guideFeedText = (TextView)feedGuide.findViewById(me.papa.R.id.feed_guide_text);
            // The guide text is made as tall as the status bar plus the action bar, so it covers
            // the top bars. For example, a 25 px status bar and a 48 px action bar give 73 px.
            int height = ViewUtils.getStatusBarHeight(getActivity(), 0);
            guideFeedText.getLayoutParams().height = height + actionbarHeight;
            guideFeedText.requestLayout();
            guideFeedImage.setOnClickListener(new FeedGuideClickListener(this));
        } else
        if (Preferences.getInstance(getActivity()).getGuideFeed() == 3 && !guideFriendShown)
        {
            View friendGuide = guideFriendStub.inflate();
            guideFriendShown = true;
            guideFriendImage = (ImageView)friendGuide.findViewById(me.papa.R.id.friends_guide_image);
            guideFriendImage.setOnClickListener(new FriendGuideClickListener(this));
        }
        // The base resume runs only after the pending posts and guides are dealt with.
        super.onResume();
    }

    /**
     * Holds the fragment so queued messages can reach it. Only code 1 touches the fragment, by
     * reloading the pending posts; other codes return without changing anything.
     */
    static final class PendingPostHandler extends Handler {
        final MainFeedFragment fragment;

        PendingPostHandler(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                default:
                    return;

                case 0: // '\0'
                    message.getData().getString("pending_post_key");
                    message.getData().getString("new_post_id");
                    return;

                case 1: // '\001'
                    // reload the pending posts shown in the feed
                    fragment.showPendingPosts();
                    break;
            }
        }
    }

    /**
     * Once a ViewStub is inflated it passes setVisibility on to the inflated layout, so this hides
     * the feed overlay. It then stores first-guide 2 and feed-guide 3, so the next onResume shows
     * the friend guide.
     */
    static final class FeedGuideClickListener implements android.view.View.OnClickListener {
        final MainFeedFragment fragment;

        FeedGuideClickListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            fragment.guideFeedStub.setVisibility(View.GONE);
            Preferences.getInstance(fragment.getActivity()).setGuideFirst(2);
            Preferences.getInstance(fragment.getActivity()).setGuideFeed(3);
        }
    }

    /**
     * Value 4 matches no guide branch in onResume, so the guide chain ends here before the
     * friendship screen opens.
     */
    static final class FriendGuideClickListener implements android.view.View.OnClickListener {
        final MainFeedFragment fragment;

        FriendGuideClickListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            fragment.guideFriendStub.setVisibility(View.GONE);
            Preferences.getInstance(fragment.getActivity()).setGuideFeed(4);
            FriendshipActivity.start(fragment.getActivity(), 0);
        }
    }

    /**
     * A changed pending post first sends a synchronous local broadcast, delivered before
     * sendBroadcastSync returns, and then schedules the delayed pending-post reload. A new post
     * refreshes the whole feed. Any other action throws, but the filters registered in onCreate
     * deliver only these two.
     */
    static final class PendingPostReceiver extends BroadcastReceiver {
        final MainFeedFragment fragment;

        PendingPostReceiver(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.equals("me.papa.PendingPostService.INTENT_ACTION_PENDING_POST_CHANGED", action)) {
                LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcastSync(new Intent("me.papa.service.action_bar_clicked"));
                MainFeedFragment.schedulePendingPostRefresh(fragment);
            } else if (StringUtils.equals("me.papa.PendingPostService.INTENT_ACTION_NEW_POST", action)) {
                fragment.performRefresh();
                intent.getStringExtra("postId");
                intent.getStringExtra("pendingPostKey");
            } else {
                throw new UnsupportedOperationException("Unhandled intent action");
            }
        }
    }

    /**
     * The dialog is simply closed; the recommend flag was already cleared when it was shown.
     */
    static final class BindLaterListener implements android.content.DialogInterface.OnClickListener {
        final MainFeedFragment fragment;

        BindLaterListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Works only when the hosting activity implements OnNavSelectedListener. It then asks the
     * activity to switch to the settings menu entry and reload that fragment. With any other
     * activity the click only closes the dialog.
     */
    static final class BindSinaListener implements android.content.DialogInterface.OnClickListener {
        final MainFeedFragment fragment;

        BindSinaListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (fragment.getActivity() instanceof OnNavSelectedListener) {
                Bundle bundle = new Bundle();
                bundle.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", me.papa.R.id.menu_setting);
                bundle.putBoolean("me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT", true);
                ((OnNavSelectedListener) fragment.getActivity()).onNavSelected(bundle);
            }
        }
    }

    /**
     * Describes the timeline stream request; caching depends on the flag given to the constructor.
     */
    static final class TimelineRequest extends FeedRequest {
        private File cacheFile;
        final MainFeedFragment fragment;
        final boolean needCache;

        TimelineRequest(MainFeedFragment fragment, BaseListFragment listFragment,
                AbstractStreamingApiCallbacks callbacks, boolean needCache) {
            super(listFragment, 0x7f070069, callbacks);
            this.fragment = fragment;
            this.needCache = needCache;
        }

        @Override
        public final File getCacheFile() {
            // The file is built on first use and kept, so every later call returns the same File
            // object.
            if (cacheFile == null)
                cacheFile = new File(getContext().getCacheDir(), fragment.getCacheFileName());
            return cacheFile;
        }

        @Override
        protected final String getStreamName() {
            return "timeline";
        }

        @Override
        public final boolean isNeedCache() {
            return needCache;
        }
    }

    static final class TimelineCallbacks extends BaseListFragment.StreamingRequestCallbacks {

        final MainFeedFragment fragment;

        TimelineCallbacks(MainFeedFragment fragment) {
            // The callbacks are an inner class of BaseListFragment, so they must be bound to the
            // fragment instance through this qualified super call.
            fragment.super();
            this.fragment = fragment;
        }

        @Override
        protected final void onResponse(FeedListResponse response) {
            // Base handling loads the response into the adapter first. The pending posts are
            // applied afterwards, and the empty view is updated last so it sees the final
            // contents.
            super.onResponse(response);
            this.fragment.showPendingPosts();
            this.fragment.updateEmptyView();
        }
    }

    static final class PullRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        final MainFeedFragment fragment;

        PullRefreshListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Clearing the cursor makes the request start again from the top of the timeline
            // instead of the next page.
            fragment.setNextCursorId(null);
            fragment.constructAndPerformRequest(true);
        }
    }

    /**
     * Needs at least two entries in the guide_publish_menu array; with fewer, indexing them
     * throws. The items get ids 11 and 12 in group 0.
     */
    static final class PublishMenuCreator implements android.view.View.OnCreateContextMenuListener {
        final MainFeedFragment fragment;

        PublishMenuCreator(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
            String items[] = fragment.getActivity().getResources().getStringArray(me.papa.R.array.guide_publish_menu);
            menu.add(0, 11, 0, items[0]);
            menu.add(0, 12, 0, items[1]);
        }
    }

    static final class FirstGuideClickListener implements android.view.View.OnClickListener {
        final MainFeedFragment fragment;

        FirstGuideClickListener(MainFeedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Hides the overlay, then fires a long click on the image. Because it has a
            // context-menu listener, this opens the publish menu.
            fragment.guideFirstStub.setVisibility(View.GONE);
            view.performLongClick();
        }
    }
}
