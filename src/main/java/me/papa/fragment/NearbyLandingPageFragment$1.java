package me.papa.fragment;

import android.view.View;

import me.papa.utils.FragmentUtils;

final class NearbyLandingPageFragment$1 implements android.view.View.OnClickListener {

    final NearbyLandingPageFragment fragment;

    NearbyLandingPageFragment$1(NearbyLandingPageFragment nearbylandingpagefragment) {
        fragment = nearbylandingpagefragment;
    }

    @Override
    public final void onClick(View view) {
        FragmentUtils.replaceFragment(fragment.getFragmentManager(), new LoginFragment());
    }
}
