package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.utils.StringUtils;

final class MainFeedFragment$4 extends BroadcastReceiver {
    final MainFeedFragment fragment;

    MainFeedFragment$4(MainFeedFragment fragment) {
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
