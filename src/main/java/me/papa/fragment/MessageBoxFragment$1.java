package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MessageBoxFragment$1 extends BroadcastReceiver {
    final MessageBoxFragment fragment;

    MessageBoxFragment$1(MessageBoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MessageBoxFragment.requestMessageCount(fragment);
    }
}
