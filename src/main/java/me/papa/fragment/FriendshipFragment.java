package me.papa.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.ProfileRequest;
import me.papa.model.CountInfo;
import me.papa.model.ProfileInfo;
import me.papa.model.UserInfo;
import me.papa.push.PushType;
import me.papa.service.AuthHelper;
import me.papa.service.MessageStore;
import me.papa.service.PushService;
import me.papa.widget.HolderViewPager;
import me.papa.widget.ViewPagerIndicator;

/**
 * Three tabs in order: following, followers, suggestions. Positions 0, 1 and 2 must agree with
 * FollowPageAdapter.getItem and with the page-change listener.
 */
public class FriendshipFragment extends BaseFragment {
    int pagePosition;
    HolderViewPager viewPager;
    private ViewPagerIndicator pagerIndicator;
    TextView followingTabView;
    TextView followerTabView;
    TextView suggestTabView;
    private TextView followingIndicator;
    TextView followerCountView;
    TextView suggestCountView;
    UserInfo currentUser;
    /**
     * Registered in onResume and unregistered in onPause, so count refreshes happen only while the
     * page is resumed.
     */
    private BroadcastReceiver receiver = new FriendshipFragment$1(this);
    MessageStore messageStore;
    private FriendshipFragment$FollowPageAdapter pageAdapter;
    boolean firstLoad;
    ViewStub guideStub;
    private boolean guideInflated;
    private ImageView guideImage;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new FriendshipFragment$3(this, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager)this.getActivity().getSystemService("notification");
        PushService.getInstance(this.getActivity());
        // Opening this page cancels the Following and FollowSuggest notifications and clears their
        // pending entries in PushService.
        notificationManager.cancel(PushService.getNotificationId(PushType.Following.getValue()));
        PushService.getInstance(this.getActivity());
        notificationManager.cancel(PushService.getNotificationId(PushType.FollowSuggest.getValue()));
        PushService.getInstance(this.getActivity()).clear(PushType.Following.getValue());
        PushService.getInstance(this.getActivity()).clear(PushType.FollowSuggest.getValue());
        // The profile is requested only when a signed-in user with a non-empty id exists.
        if(this.currentUser != null && !TextUtils.isEmpty(this.currentUser.getId())) {
            ProfileRequest queryRequest = new ProfileRequest(this.getActivity(), this.getLoaderManager(), new FriendshipProfileCallback(this));
            queryRequest.perform();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.messageStore = MessageStore.fromContext(this.getActivity());
        this.currentUser = AuthHelper.getInstance().getCurrentUser();
        // Lets the first onPageSelected skip the adapter refresh.
        this.firstLoad = true;
        Bundle args = this.getArguments();
        // With no arguments, or no stored key, the first tab is used, since Bundle.getInt defaults
        // to 0.
        this.pagePosition = args != null?args.getInt("pager_pager_position"):0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(2130903082, (ViewGroup)null);
        this.viewPager = (HolderViewPager)layout.findViewById(2131231261);
        this.pagerIndicator = (ViewPagerIndicator)layout.findViewById(2131231262);
        HolderViewPager itemLayout = this.viewPager;
        // The page adapter is kept across view recreation and is built only when null.
        if(this.pageAdapter == null) {
            this.pageAdapter = new FriendshipFragment$FollowPageAdapter(this, this.getChildFragmentManager());
        }

        itemLayout.setAdapter(this.pageAdapter);
        View[] indicatorTabs = new View[3];
        View followingTab = inflater.inflate(2130903150, (ViewGroup)null);
        View followerTab = inflater.inflate(2130903149, (ViewGroup)null);
        View recommendTab = inflater.inflate(2130903193, (ViewGroup)null);
        this.followingTabView = (TextView)followingTab.findViewById(2131231344);
        this.followerTabView = (TextView)followerTab.findViewById(2131231346);
        this.suggestTabView = (TextView)recommendTab.findViewById(2131231348);
        this.followingIndicator = (TextView)followingTab.findViewById(2131231345);
        this.followerCountView = (TextView)followerTab.findViewById(2131231347);
        this.suggestCountView = (TextView)recommendTab.findViewById(2131231349);
        // These starting colors are the ones the page listener sets for position 0.
        this.followingTabView.setTextColor(-16777216);
        this.followerTabView.setTextColor(-7829368);
        this.suggestTabView.setTextColor(-7829368);
        // Tab order must follow the page order in FollowPageAdapter.
        indicatorTabs[0] = followingTab;
        indicatorTabs[1] = followerTab;
        indicatorTabs[2] = recommendTab;
        this.pagerIndicator.setTabs(indicatorTabs, this.pagePosition);
        this.pagerIndicator.setViewPager(this.viewPager, new FriendshipFragment$2(this));
        this.viewPager.setCurrentItem(this.pagePosition);
        this.guideStub = (ViewStub)layout.findViewById(2131231192);
        // The guide shows only when the preference equals 2. guideInflated stops a second inflate,
        // because a ViewStub can be inflated only once.
        if(Preferences.getInstance(layout.getContext()).getGuideFriends() == 2 && !this.guideInflated) {
            View inflatedLayout = this.guideStub.inflate();
            this.guideInflated = true;
            this.guideImage = (ImageView)inflatedLayout.findViewById(2131231380);
            this.guideImage.setOnClickListener(new FriendshipFragment$4(this));
        }

        // Badges appear only for non-zero counts.
        if(this.messageStore.getFollowerNum() != 0) {
            this.followerCountView.setVisibility(0);
            this.followerCountView.setText(new StringBuilder(String.valueOf(this.messageStore.getFollowerNum())).toString());
        } else {
            this.followerCountView.setVisibility(8);
        }

        if(this.messageStore.getSuggestNum() != 0) {
            this.suggestCountView.setVisibility(0);
            this.suggestCountView.setText(new StringBuilder(String.valueOf(this.messageStore.getSuggestNum())).toString());
        } else {
            this.suggestCountView.setVisibility(8);
        }

        // Counters are reset right after being read, so each count shows in a badge once.
        this.messageStore.setRightNum(0);
        this.messageStore.setFollowerNum(0);
        this.messageStore.setSuggestNum(0);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. The in-friends-page flag is set only while
        // resumed.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.receiver);
        PapaApplication.setInFriendsPage(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.receiver, new IntentFilter("me.papa.new_message"));
        PapaApplication.setInFriendsPage(true);
    }

    /**
     * Shows a count on a tab badge, hidden at zero.
     */
    static void showBadge(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(String.valueOf(count));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * The signed-in user as the server has them now: kept as the current user.
     */
    static final class FriendshipProfileCallback extends AbstractApiCallbacks<ProfileInfo> {
        final FriendshipFragment fragment;

        FriendshipProfileCallback(FriendshipFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(ProfileInfo profileInfo) {
            if (profileInfo != null && profileInfo.getUser() != null) {
                fragment.currentUser = profileInfo.getUser();
                AuthHelper.getInstance().saveCurrentUser(profileInfo.getUser());
            }
        }
    }

    /**
     * New followers and suggestions since the last look: their tab badges show the counts.
     */
    static final class FriendshipCountCallback extends AbstractApiCallbacks<CountInfo> {
        final FriendshipFragment fragment;

        FriendshipCountCallback(FriendshipFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(CountInfo countInfo) {
            if (countInfo != null && fragment.getView() != null) {
                showBadge(fragment.followerCountView, countInfo.getFollower());
                showBadge(fragment.suggestCountView, countInfo.getSuggest());
            }
        }
    }
}
