package me.papa.fragment;

import android.view.View;

import me.papa.Preferences;

final class MainFeedFragment$2 implements android.view.View.OnClickListener {
    final MainFeedFragment fragment;

    MainFeedFragment$2(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.guideFeedStub.setVisibility(8);
        Preferences.getInstance(fragment.getActivity()).setGuideFirst(2);
        Preferences.getInstance(fragment.getActivity()).setGuideFeed(3);
    }
}
