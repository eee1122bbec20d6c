/*
 * Hosts a three-page view pager (following, followers, suggestions) with tab labels and badges for
 * new follower and suggestion counts. onCreate reads the message store, the current user and the
 * starting page. onCreateView builds the pager, the tabs and an optional guide overlay, shows the
 * stored counts, then resets them in the store. onActivityCreated cancels the following and
 * suggestion notifications and refreshes the signed-in user's profile. While the fragment is
 * resumed, a local new-message broadcast triggers a count request that updates the badges, and
 * TabPageChangeListener recolours the labels and refreshes the selected page's list.
 */
package me.papa.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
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
import android.content.Context;
import android.content.Intent;
import me.papa.api.request.CountRequest;
import android.support.v4.view.ViewPager;
import me.papa.utils.FragmentUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import me.papa.adapter.HolderPagerAdapter;

public class FriendshipFragment extends BaseFragment {
    /**
     * Index of the shown page, 0 to 2. It is read from the arguments and updated on every
     * selection, so a rebuilt view reopens the last page.
     */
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
     * Registered in onResume and unregistered in onPause, so the badges refresh only while the
     * fragment is in the foreground.
     */
    private BroadcastReceiver receiver = new NewMessageReceiver(this);
    MessageStore messageStore;
    private FollowPageAdapter pageAdapter;
    /**
     * True until the first onPageSelected call; while it is set, the page adapters are not
     * refreshed on selection.
     */
    boolean firstLoad;
    ViewStub guideStub;
    /**
     * A ViewStub can be inflated only once; this flag stops a second inflate attempt.
     */
    private boolean guideInflated;
    private ImageView guideImage;

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new FriendshipActionBar(this, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cancels the system notifications for the two push types this screen covers, then clears
        // PushService's stored entries for them.
        NotificationManager notificationManager = (NotificationManager)this.getActivity().getSystemService("notification");
        PushService.getInstance(this.getActivity());
        notificationManager.cancel(PushService.getNotificationId(PushType.Following.getValue()));
        PushService.getInstance(this.getActivity());
        notificationManager.cancel(PushService.getNotificationId(PushType.FollowSuggest.getValue()));
        PushService.getInstance(this.getActivity()).clear(PushType.Following.getValue());
        PushService.getInstance(this.getActivity()).clear(PushType.FollowSuggest.getValue());
        // The profile refresh is sent only when there is a signed-in user with a non-empty id.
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
        this.firstLoad = true;
        Bundle args = this.getArguments();
        // Without arguments the first page opens; Bundle.getInt also returns 0 when the key is
        // absent.
        this.pagePosition = args != null?args.getInt("pager_pager_position"):0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_friendship, (ViewGroup)null);
        this.viewPager = (HolderViewPager)layout.findViewById(R.id.pager);
        this.pagerIndicator = (ViewPagerIndicator)layout.findViewById(R.id.indicator);
        HolderViewPager itemLayout = this.viewPager;
        // The page adapter survives view recreation. It uses the child fragment manager, so the
        // page fragments belong to this fragment.
        if(this.pageAdapter == null) {
            this.pageAdapter = new FollowPageAdapter(this, this.getChildFragmentManager());
        }

        itemLayout.setAdapter(this.pageAdapter);
        View[] indicatorTabs = new View[3];
        View followingTab = inflater.inflate(R.layout.tab_friendship_following, (ViewGroup)null);
        View followerTab = inflater.inflate(R.layout.tab_friendship_follower, (ViewGroup)null);
        View recommendTab = inflater.inflate(R.layout.tab_friendship_suggest, (ViewGroup)null);
        this.followingTabView = (TextView)followingTab.findViewById(R.id.following_tab_text);
        this.followerTabView = (TextView)followerTab.findViewById(R.id.follower_tab_text);
        this.suggestTabView = (TextView)recommendTab.findViewById(R.id.suggest_tab_text);
        this.followingIndicator = (TextView)followingTab.findViewById(R.id.following_tab_badge);
        this.followerCountView = (TextView)followerTab.findViewById(R.id.follower_tab_count);
        this.suggestCountView = (TextView)recommendTab.findViewById(R.id.suggest_tab_count);
        // Black marks the selected label and gray the others. The labels start with following
        // selected, and TabPageChangeListener recolours them on each selection.
        this.followingTabView.setTextColor(Color.BLACK);
        this.followerTabView.setTextColor(Color.GRAY);
        this.suggestTabView.setTextColor(Color.GRAY);
        // The tab order must match FollowPageAdapter's positions: 0 following, 1 followers, 2
        // suggestions.
        indicatorTabs[0] = followingTab;
        indicatorTabs[1] = followerTab;
        indicatorTabs[2] = recommendTab;
        this.pagerIndicator.setTabs(indicatorTabs, this.pagePosition);
        this.pagerIndicator.setViewPager(this.viewPager, new TabPageChangeListener(this));
        this.viewPager.setCurrentItem(this.pagePosition);
        this.guideStub = (ViewStub)layout.findViewById(R.id.guide_stub);
        // The guide is inflated only when getGuideFriends returns 2 and it has not been inflated
        // already. Tapping it sets the preference to 0, so later views skip it.
        if(Preferences.getInstance(layout.getContext()).getGuideFriends() == 2 && !this.guideInflated) {
            View inflatedLayout = this.guideStub.inflate();
            this.guideInflated = true;
            this.guideImage = (ImageView)inflatedLayout.findViewById(R.id.guide_image);
            this.guideImage.setOnClickListener(new GuideClickListener(this));
        }

        // Badges show the counts saved in the message store; a count of 0 hides the badge. For
        // example, 4 new followers shows "4".
        if(this.messageStore.getFollowerNum() != 0) {
            this.followerCountView.setVisibility(View.VISIBLE);
            this.followerCountView.setText(new StringBuilder(String.valueOf(this.messageStore.getFollowerNum())).toString());
        } else {
            this.followerCountView.setVisibility(View.GONE);
        }

        if(this.messageStore.getSuggestNum() != 0) {
            this.suggestCountView.setVisibility(View.VISIBLE);
            this.suggestCountView.setText(new StringBuilder(String.valueOf(this.messageStore.getSuggestNum())).toString());
        } else {
            this.suggestCountView.setVisibility(View.GONE);
        }

        // The store counts are zeroed once shown, so the next visit starts clean unless new
        // messages arrive in between.
        this.messageStore.setRightNum(0);
        this.messageStore.setFollowerNum(0);
        this.messageStore.setSuggestNum(0);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, and marks the friends page as no longer in
        // front.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.receiver);
        PapaApplication.setInFriendsPage(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for the local "me.papa.new_message" action for as long as the fragment stays
        // resumed.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.receiver, new IntentFilter("me.papa.new_message"));
        PapaApplication.setInFriendsPage(true);
    }

    /**
     * Shows a count on a tab badge, hidden at zero.
     */
    static void showBadge(TextView badge, int count) {
        // A null badge is ignored. A positive count shows its number (3 becomes "3"); zero or a
        // negative value hides the badge.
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
            // Ignores a null profile or user. Otherwise it replaces the fragment's user and saves
            // it through AuthHelper.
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
            // Skips the update once the fragment's view is gone, since the badge views belong to
            // the destroyed layout.
            if (countInfo != null && fragment.getView() != null) {
                showBadge(fragment.followerCountView, countInfo.getFollower());
                showBadge(fragment.suggestCountView, countInfo.getSuggest());
            }
        }
    }

    static final class NewMessageReceiver extends BroadcastReceiver
    {
        final FriendshipFragment fragment;

        NewMessageReceiver(FriendshipFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Each broadcast sends a fresh count request, and its callback updates the follower
            // and suggestion badges.
            CountRequest countRequest = new CountRequest(fragment.getActivity(), fragment.getLoaderManager(),
                    new FriendshipFragment.FriendshipCountCallback(fragment));
            countRequest.perform("0");
        }
    }

    static final class TabPageChangeListener implements ViewPager.OnPageChangeListener
    {
        final FriendshipFragment fragment;

        TabPageChangeListener(FriendshipFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onPageScrollStateChanged(int i)
        {
        }

        @Override
        public final void onPageScrolled(int i, float f, int j)
        {
        }

        @Override
        public final void onPageSelected(int i)
        {
            // Each branch recolours the labels for its page. It then gets that page's fragment
            // through the adapter's instantiateItem; the casts rely on getItem's position order.
            if(i == 0) {
                fragment.followingTabView.setTextColor(Color.BLACK);
                fragment.followerTabView.setTextColor(Color.GRAY);
                fragment.suggestTabView.setTextColor(Color.GRAY);
                FollowingInfoFragment followingInfoFragment = (FollowingInfoFragment)((FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
                // The page list is refreshed only on selections after the first one.
                if(!fragment.firstLoad && followingInfoFragment != null) {
                    followingInfoFragment.getAdapter().notifyDataSetChanged();
                }
            } else if(i == 1) {
                fragment.followingTabView.setTextColor(Color.GRAY);
                fragment.followerTabView.setTextColor(Color.BLACK);
                fragment.suggestTabView.setTextColor(Color.GRAY);
                FollowingInfoFragment followingInfoFragment = (FollowingInfoFragment)((FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
                if(!fragment.firstLoad && followingInfoFragment != null) {
                    followingInfoFragment.getAdapter().notifyDataSetChanged();
                }
            } else if(i == 2) {
                fragment.followingTabView.setTextColor(Color.GRAY);
                fragment.followerTabView.setTextColor(Color.GRAY);
                fragment.suggestTabView.setTextColor(Color.BLACK);
                RecommendInternalFragment recommendFragment = (RecommendInternalFragment)((FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
                if(!fragment.firstLoad && recommendFragment != null) {
                    recommendFragment.getInternalAdapter().notifyDataSetChanged();
                }
            }

            // Cleared after the first selection, so every later selection refreshes the shown
            // page.
            if(fragment.firstLoad) {
                fragment.firstLoad = false;
            }

            // Remembered so that a rebuilt view reopens this page.
            fragment.pagePosition = i;
        }

    }

    static final class FriendshipActionBar extends BaseFragment.StandardActionBar
    {
        final FriendshipFragment fragment;

        FriendshipActionBar(FriendshipFragment fragment, BaseFragment baseFragment)
        {
            baseFragment.super();
            this.fragment = fragment;
        }

        @Override
        public final boolean isHomeEnabled()
        {
            return true;
        }

        @Override
        public final View createCustomView(LayoutInflater inflater, ViewGroup container)
        {
            // Search opens GlobalSearchFragment, and share opens InviteHolderFragment in a new
            // activity.
            View view = inflater.inflate(R.layout.actionbar_friendship, container);
            ImageView search = (ImageView)view.findViewById(R.id.actionbar_search);
            search.setOnClickListener(new SearchClickListener(this));
            ImageView share = (ImageView)view.findViewById(R.id.actionbar_share);
            share.setOnClickListener(new ShareClickListener(this));
            return view;
        }

        @Override
        public final boolean isOverflowEnabled()
        {
            return false;
        }

        @Override
        public final String getTitle()
        {
            // The title is read through the activity, so this needs the fragment to be attached.
            return fragment.getActivity().getString(R.string.friendship_title);
        }
    }

    static final class SearchClickListener implements View.OnClickListener
    {
        final FriendshipActionBar owner;

        SearchClickListener(FriendshipActionBar owner)
        {
            this.owner = owner;
        }

        @Override
        public final void onClick(View view)
        {
            FragmentUtils.openFragment(owner.fragment.getActivity(), new GlobalSearchFragment(), null);
        }
    }

    static final class ShareClickListener implements View.OnClickListener
    {
        final FriendshipActionBar owner;

        ShareClickListener(FriendshipActionBar owner)
        {
            this.owner = owner;
        }

        @Override
        public final void onClick(View view)
        {
            FragmentUtils.navigateToInNewActivity(owner.fragment.getActivity(), new InviteHolderFragment(), null);
        }
    }

    static final class GuideClickListener implements View.OnClickListener
    {
        final FriendshipFragment fragment;

        GuideClickListener(FriendshipFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view)
        {
            // Setting the guide preference to 0 keeps the guide from showing on later visits. The
            // stub is hidden and the invite screen opens.
            Preferences.getInstance(view.getContext()).setGuideFriends(0);
            fragment.guideStub.setVisibility(View.GONE);
            FragmentUtils.navigateToInNewActivity(view.getContext(), new InviteHolderFragment(), null);
        }
    }

    public static class FollowPageAdapter extends HolderPagerAdapter
    {
        final FriendshipFragment fragment;

        public FollowPageAdapter(FriendshipFragment fragment, FragmentManager manager)
        {
            super(manager);
            this.fragment = fragment;
        }

        @Override
        public int getCount()
        {
            // Fixed at three pages, matching the three indicator tabs and the three branches in
            // onPageSelected.
            return 3;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Positions 0 and 1 both use FollowingInfoFragment, told apart by the menu id passed
            // in; any other position gets the recommendation page.
            return position == 0? FollowingInfoFragment.newInstance(R.id.menu_following):position == 1? FollowingInfoFragment.newInstance(R.id.menu_follower):RecommendInternalFragment.newInstance();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Delegates unchanged to the base adapter; onPageSelected calls this to reach an
            // existing page.
            return super.instantiateItem(container, position);
        }
    }
}
