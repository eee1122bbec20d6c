/*
 * Hosts a two-page message box, with a messages page and a sessions page, in a ViewPager whose tab
 * headers show titles and unread counts. The counts live in the shared MessageStore. onCreate
 * moves the private-message count into the left count and clears the message count, and
 * onCreateView draws the stored counts onto the tabs. While the fragment is resumed, a local
 * new-message broadcast starts a CountRequest whose callbacks store the fresh counts and redraw
 * both badges. The page-change listener recolors the tab titles and records the current page.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.PapaApplication;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.CountRequest;
import me.papa.model.CountInfo;
import me.papa.service.MessageStore;
import me.papa.utils.Log;
import me.papa.widget.ViewPagerIndicator;

public class MessageBoxFragment
    extends BaseFragment
{

    /**
     * Starts from the arguments (0 when absent). It is kept up to date by the page listener, so a
     * recreated view reopens on the last page shown.
     */
    int currentPagerPosition;
    private ViewPager viewPager;
    private ViewPagerIndicator pagerIndicator;
    private MessageBoxAdapter pagerAdapter;
    private View tabViews[];
    TextView messageTabTitle;
    TextView sessionTabTitle;
    TextView messageCountText;
    TextView sessionCountText;
    /**
     * Shared with the count callbacks, which write the fetched counts back into it.
     */
    MessageStore messageStore;
    /**
     * Registered in onResume and unregistered in onPause, so counts refresh only while the
     * fragment is in the foreground.
     */
    private BroadcastReceiver messageReceiver = new MessageReceiver(this);

    public MessageBoxFragment()
    {
    }

    // Reloads the unread counts when a new message arrives.
    static void requestMessageCount(MessageBoxFragment fragment)
    {
        (new CountRequest(fragment.getActivity(), fragment.getLoaderManager(), new MessageCountCallbacks(fragment, (byte) 0))).perform("0");
    }

    @Override
    protected boolean needPublisher()
    {
        return true;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return new BaseFragment.StandardActionBar(this);
    }

    protected final boolean shouldShowTabs()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        Bundle arguments = getArguments();
        if (arguments != null)
            currentPagerPosition = arguments.getInt("pager_pager_position");
        messageStore = MessageStore.fromContext(getActivity());
        // Runs before the view exists, so the first render already sees these values. For example,
        // pm 3 and message 5 become left 3 and message 0: the session badge shows "3" and the
        // message badge is hidden.
        messageStore.setLeftNum(messageStore.getPmNum());
        messageStore.setMessageNum(0);
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        Log.d("MessageBoxFragment", (new StringBuilder("onCreateView currentPagerPosition")).append(currentPagerPosition).toString());
        View view = inflater.inflate(me.papa.R.layout.fragment_message_box, null);
        viewPager = (ViewPager)view.findViewById(me.papa.R.id.pager);
        ViewPager pager = viewPager;
        // The adapter is kept across view recreations and uses the child fragment manager, so its
        // pages belong to this fragment.
        if (pagerAdapter == null)
            pagerAdapter = new MessageBoxAdapter(this, getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pagerIndicator = (ViewPagerIndicator)view.findViewById(me.papa.R.id.indicator);
        // Tab order must match the adapter: index 0 is messages and index 1 is sessions.
        tabViews = new View[2];
        View messageTab = inflater.inflate(me.papa.R.layout.tab_message_box_messages, null);
        View sessionTab = inflater.inflate(me.papa.R.layout.tab_message_box_sessions, null);
        messageTabTitle = (TextView)messageTab.findViewById(me.papa.R.id.message_tab_title);
        sessionTabTitle = (TextView)sessionTab.findViewById(me.papa.R.id.session_tab_title);
        messageCountText = (TextView)messageTab.findViewById(me.papa.R.id.message_tab_count);
        sessionCountText = (TextView)sessionTab.findViewById(me.papa.R.id.session_tab_count);
        // Black marks the selected tab and gray the other, the same pair the page listener
        // applies.
        messageTabTitle.setTextColor(0xff000000);
        sessionTabTitle.setTextColor(0xff888888);
        tabViews[0] = messageTab;
        tabViews[1] = sessionTab;
        // The indicator is given the tabs and the starting page, and then the listener.
        // setCurrentItem brings the pager itself to the same page.
        pagerIndicator.setTabs(tabViews, currentPagerPosition);
        pagerIndicator.setViewPager(viewPager, new TabPageChangeListener(this));
        viewPager.setCurrentItem(currentPagerPosition);
        // A badge is shown only for a nonzero count; a zero count hides it entirely rather than
        // showing "0".
        if (messageStore.getPmNum() != 0)
        {
            sessionCountText.setVisibility(View.VISIBLE);
            sessionCountText.setText((new StringBuilder()).append(messageStore.getPmNum()).toString());
        } else
        {
            sessionCountText.setVisibility(View.GONE);
        }
        if (messageStore.getMessageNum() != 0)
        {
            messageCountText.setVisibility(View.VISIBLE);
            messageCountText.setText((new StringBuilder()).append(messageStore.getMessageNum()).toString());
        } else
        {
            messageCountText.setVisibility(View.GONE);
        }
        messageStore.remove("messagestore_left_message");
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        // The flag tracks visibility: false from pause until the next resume sets it true.
        PapaApplication.setInMessagePage(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("me.papa.new_message"));
        getPublisherHelper().handleCancelPublish(getActivity());
        PapaApplication.setInMessagePage(true);
    }

    /**
     * The unread counts fetched when a new message arrives: they are stored and shown on the tabs.
     */
    private static class MessageCountCallbacks extends AbstractApiCallbacks<CountInfo>
    {
        private final MessageBoxFragment fragment;

        MessageCountCallbacks(MessageBoxFragment fragment, byte unused)
        {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(CountInfo count)
        {
            // The result is ignored when it is null or the fragment is no longer attached to an
            // activity.
            if (count == null || fragment.getActivity() == null)
                return;
            fragment.messageStore.setPmNum(count.getPm());
            fragment.messageStore.setMessageNum(count.getMessage());
            // The left count is the sum of both counts, for example 2 private messages and 4
            // messages give 6.
            fragment.messageStore.setLeftNum(count.getPm() + count.getMessage());
            showCount(fragment.sessionCountText, count.getPm());
            showCount(fragment.messageCountText, count.getMessage());
        }

        /**
         * Same show-or-hide rule as onCreateView: visible with the number when nonzero, gone when
         * zero.
         */
        private static void showCount(TextView countText, int count)
        {
            if (count != 0)
            {
                countText.setVisibility(View.VISIBLE);
                countText.setText(String.valueOf(count));
            } else
            {
                countText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every intent it receives starts a count request; the registered filter limits it to
     * new-message broadcasts.
     */
    static final class MessageReceiver extends BroadcastReceiver {
        final MessageBoxFragment fragment;

        MessageReceiver(MessageBoxFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            MessageBoxFragment.requestMessageCount(fragment);
        }
    }

    static final class TabPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
        final MessageBoxFragment fragment;

        TabPageChangeListener(MessageBoxFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Only positions 0 and 1 recolor the titles. The position is recorded for any page.
         */
        @Override
        public final void onPageSelected(int position) {
            if (position == 0) {
                fragment.messageTabTitle.setTextColor(0xff000000);
                fragment.sessionTabTitle.setTextColor(0xff888888);
            } else if (position == 1) {
                fragment.sessionTabTitle.setTextColor(0xff000000);
                fragment.messageTabTitle.setTextColor(0xff888888);
            }
            fragment.currentPagerPosition = position;
        }
    }

    /**
     * A fixed two-page adapter; any position other than 0 produces the sessions page.
     */
    public static class MessageBoxAdapter extends FragmentPagerAdapter {
        final MessageBoxFragment fragment;

        public MessageBoxAdapter(MessageBoxFragment fragment, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return MessageFragment.newInstance();
            else
                return SessionsListFragment.newInstance();
        }
    }
}
