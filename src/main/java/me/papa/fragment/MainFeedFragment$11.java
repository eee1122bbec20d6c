package me.papa.fragment;

import android.view.View;

final class MainFeedFragment$11 implements android.view.View.OnClickListener {
    final MainFeedFragment fragment;

    MainFeedFragment$11(MainFeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.guideFirstStub.setVisibility(8);
        view.performLongClick();
    }
}
