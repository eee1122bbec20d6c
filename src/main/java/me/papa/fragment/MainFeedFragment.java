package me.papa.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;

public class MainFeedFragment
    extends BaseFeedFragment
{
    ViewStub guideFirstStub;
    private ImageView guideFirstImage;
    ViewStub guideFeedStub;
    private ImageView guideFeedImage;
    private TextView guideFeedText;
    ViewStub guideFriendStub;
    private ImageView guideFriendImage;
    private boolean guideFirstShown;
    private boolean guideFeedShown;
    private boolean guideFriendShown;
    Handler handler = new MainFeedFragment$1(this);
    private BroadcastReceiver pendingPostReceiver = new MainFeedFragment$4(this);

    public MainFeedFragment()
    {
    }

    // Re-reads the pending posts shortly after a pending post change was broadcast.
    static void schedulePendingPostRefresh(MainFeedFragment fragment)
    {
        Message message = fragment.handler.obtainMessage(1);
        fragment.handler.sendMessageDelayed(message, 500L);
    }

    @Override
    protected final BaseListFragment.StreamingRequestCallbacks getRequestCallbacks()
    {
        return new MainFeedFragment$8(this);
    }

    @Override
    protected final FeedAdapter.ViewMode getViewMode()
    {
        return FeedAdapter.ViewMode.FEED_NORMAL;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks abstractstreamingapicallbacks)
    {
        return new MainFeedFragment$7(this, this, abstractstreamingapicallbacks, true);
    }

    protected final int getMenuId()
    {
        return me.papa.R.id.menu_timeline;
    }

    protected final void showPendingPosts()
    {
        List pendingpost = PendingPostService.filterPendingPosts(PendingPostService.getPendingPost());
        if (!CollectionUtils.isEmpty(pendingpost))
        {
            ((FeedAdapter)super.getAdapter()).setPendingPost(pendingpost);
            ((FeedAdapter)super.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected final String getCacheFileName()
    {
        return "Feeds.json";
    }

    @Override
    protected final void setupRefreshListener()
    {
        if (refreshListView != null)
            refreshListView.setOnRefreshListener(new MainFeedFragment$9(this));
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_PENDING_POST_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver, new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_NEW_POST"));
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = super.onCreateView(layoutinflater, viewgroup, bundle);
        guideFirstStub = (ViewStub)view.findViewById(me.papa.R.id.first_guide);
        guideFeedStub = (ViewStub)view.findViewById(me.papa.R.id.feed_guide);
        guideFriendStub = (ViewStub)view.findViewById(me.papa.R.id.friends_guide);
        WeiboInfo weiboinfo;
        UserInfo userinfo = currentUser;
        if (userinfo != null && userinfo.getExtra() != null && userinfo.getExtra().getWeibo() != null)
            weiboinfo = userinfo.getExtra().getWeibo();
        else
            weiboinfo = null;
        if (userinfo != null && !StringUtils.equalsIgnoreCase(userinfo.getRegisterSource(), "Weibo") && weiboinfo == null && Preferences.getInstance(AppContext.getContext()).getRecommendBindSina())
        {
            int guideFirst = Preferences.getInstance(AppContext.getContext()).getGuideFirst();
            int guideFeed = Preferences.getInstance(AppContext.getContext()).getGuideFeed();
            if (guideFirst != 1 && guideFeed != 2 && guideFeed != 3)
            {
                (new android.app.AlertDialog.Builder(getActivity())).setTitle(me.papa.R.string.bind_dialog_sina_title).setMessage(getString(me.papa.R.string.recommend_bind_sina_message)).setPositiveButton(me.papa.R.string.bind_dialog_positive_btn, new MainFeedFragment$6(this)).setNeutralButton(me.papa.R.string.recommend_bind_later, new MainFeedFragment$5(this)).setCancelable(false).create().show();
                Preferences.getInstance(AppContext.getContext()).saveRecommendBindSina(false);
            }
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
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
        showPendingPosts(); //check the pending post
        List pendingposts = PendingPostService.filterPendingPosts(PendingPostService.getPendingPost());
        if (pendingposts != null)
        {
            List list = PendingPostService.filterPendingPosts(pendingposts);
            Map map = new HashMap();
            for (PendingPost pendingpost : (List<PendingPost>) list)
            {
                if (map.get(pendingpost.getKey()) == null && (pendingpost.getNeedsConfigure() || pendingpost.getNeedsUpload()))
                {
                    PendingPostService.resumePendingPost(getActivity(), pendingpost);
                    map.put(pendingpost.getKey(), Boolean.TRUE);
                }
            }
        }
        if (Preferences.getInstance(getActivity()).getGuideFirst() == 1 && !guideFirstShown)
        {
            Preferences.getInstance(getActivity()).setGuideFirst(0);
            View view = guideFirstStub.inflate();
            guideFirstShown = true;
            guideFirstImage = (ImageView)view.findViewById(me.papa.R.id.first_guide_image);
            guideFirstImage.setOnCreateContextMenuListener(new MainFeedFragment$10(this));
            guideFirstImage.setOnClickListener(new MainFeedFragment$11(this));
        }
        if (Preferences.getInstance(getActivity()).getGuideFeed() == 2 && !guideFeedShown)
        {
            View view1 = guideFeedStub.inflate();
            guideFeedShown = true;
            guideFeedImage = (ImageView)view1.findViewById(me.papa.R.id.feed_guide_image);
            guideFeedText = (TextView)view1.findViewById(me.papa.R.id.feed_guide_text);
            int height = (int)ViewUtils.getStatusBarHeight(getActivity(), 0);
            guideFeedText.getLayoutParams().height = height + actionbarHeight;
            guideFeedText.requestLayout();
            guideFeedImage.setOnClickListener(new MainFeedFragment$2(this));
        } else
        if (Preferences.getInstance(getActivity()).getGuideFeed() == 3 && !guideFriendShown)
        {
            View view2 = guideFriendStub.inflate();
            guideFriendShown = true;
            guideFriendImage = (ImageView)view2.findViewById(me.papa.R.id.friends_guide_image);
            guideFriendImage.setOnClickListener(new MainFeedFragment$3(this));
        }
        super.onResume();
    }

}
