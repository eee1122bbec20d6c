/*
 * Hosts the message holder fragment and keeps the unread counts current. When the launch bundle
 * asks, it fetches counts once as the fragment loads. It fetches again for every local
 * ACTION_UPDATE_COUNT broadcast received while resumed. Each successful fetch stores the current
 * time, then rebroadcasts ACTION_UPDATE_MESSAGE_COUNT if the totals held in Variables are
 * positive. Closing the screen can reopen the home activity when the launch asked for it.
 */
package me.papa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.R;
import me.papa.Variables;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.MessageHolderFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.utils.UnreadUtils;

public class NotificationActivity extends BaseFragmentActivity {
    /**
     * A boolean extra. When true, one fetch runs as the fragment loads.
     */
    public static final String ARGUMENT_EXTRA_UPDATE_COUNT = "me.papa.activity.ARGUMENT_EXTRA_UPDATE_COUNT";

    /**
     * Cleared after first use, so a later loadFragment call does not fetch again.
     */
    private boolean updateCountOnStart;

    /**
     * When true, finish opens the home screen after this one closes.
     */
    private boolean pushBackHome;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused trigger no
     * fetch.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            fetchUnreadCount();
        }
    };

    private UnreadUtils unreadUtils;

    private void fetchUnreadCount() {
        unreadUtils.fetchCount(this, getSupportLoaderManager(), new UnreadUtils.MessageCountListener() {

            @Override
            public void onSuccess(int pmCount, int messageCount, int broadCastCount,
                    int giftReceivedCount, int giftInvitaeCount, int myGiftsCount,
                    int hotRecCount, int followValue) {
                // 保存时间值
                Variables.setMsgLastTime(System.currentTimeMillis());
                // The counts passed to this listener are not used. broadcastMessageCount decides
                // from the values held in Variables.
                broadcastMessageCount();
            }
        });
    }

    /**
     * 有未读消息时广播消息数更新
     */
    private void broadcastMessageCount() {
        // Only message, gift and private-message counts are summed. For example, 0+0+0 sends
        // nothing, while 2+0+1 sends the broadcast.
        if (Variables.getMsgCountMessage() + Variables.getMsgCountGift()
                + Variables.getMsgCountPm() > 0) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "ACTION_UPDATE_MESSAGE_COUNT"));
        }
    }

    public static void show(Context context, Bundle bundle) {
        Intent intent = new Intent(context, NotificationActivity.class);
        if (bundle != null) {
            // The bundle's keys become top-level extras, which is where onCreate reads them.
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    protected BaseFragment loadFragment() {
        // Any exception from creating or attaching the fragment, or from starting the fetch, is
        // printed and swallowed.
        try {
            currentFragment = new MessageHolderFragment();
            attachFragment(currentFragment, null);
            if (updateCountOnStart) {
                updateCountOnStart = false;
                fetchUnreadCount();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return currentFragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish so the exit transition applies.
        overridePendingTransition(R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit);
        if (pushBackHome) {
            HomeActivity.show(NotificationActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Missing keys read as false.
            updateCountOnStart = bundle.getBoolean(ARGUMENT_EXTRA_UPDATE_COUNT);
            pushBackHome = bundle.getBoolean("extra_key_push_back_home");
        }
        // Created before super.onCreate so it exists before any fetch can start.
        unreadUtils = new UnreadUtils();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so each resume registers the receiver exactly
        // once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("ACTION_UPDATE_COUNT"));
    }
}
