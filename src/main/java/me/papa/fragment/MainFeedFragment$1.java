package me.papa.fragment;

import android.os.Handler;
import android.os.Message;

final class MainFeedFragment$1 extends Handler {
    final MainFeedFragment fragment;

    MainFeedFragment$1(MainFeedFragment fragment) {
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
