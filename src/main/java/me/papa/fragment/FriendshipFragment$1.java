package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import me.papa.api.request.CountRequest;

final class FriendshipFragment$1 extends BroadcastReceiver
{
    final FriendshipFragment fragment;

    FriendshipFragment$1(FriendshipFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Any new-message broadcast requests fresh counts. The intent's contents are not read.
     */
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        CountRequest countRequest = new CountRequest(fragment.getActivity(), fragment.getLoaderManager(),
                new FriendshipFragment.FriendshipCountCallback(fragment));
        countRequest.perform("0");
    }
}
