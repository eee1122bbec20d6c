package me.papa.fragment;

import android.view.View;

import me.papa.Preferences;
import me.papa.activity.FriendshipActivity;

final class MainFeedFragment$3 implements android.view.View.OnClickListener {
    final MainFeedFragment fragment;

    MainFeedFragment$3(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.guideFriendStub.setVisibility(8);
        Preferences.getInstance(fragment.getActivity()).setGuideFeed(4);
        FriendshipActivity.start(fragment.getActivity(), 0);
    }
}
