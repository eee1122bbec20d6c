package me.papa.fragment;

import android.view.View;

import me.papa.api.request.AdLeftMenuCloseRequest;

final class LeftFragment$1 implements View.OnClickListener {
    final LeftFragment fragment;

    LeftFragment$1(LeftFragment leftFragment) {
        fragment = leftFragment;
    }

    @Override
    public final void onClick(View view) {
        // Hides the ad locally before notifying the server, so the logo takes its place at once.
        fragment.adCloseButton.setVisibility(View.GONE);
        fragment.adImage.setVisibility(View.GONE);

        fragment.logoView.setVisibility(View.VISIBLE);

        (new AdLeftMenuCloseRequest(fragment.getActivity(), fragment.getLoaderManager())).submitWithId(fragment.adId);
    }
}
