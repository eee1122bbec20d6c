package me.papa.fragment;

import me.papa.R;

final class FinderStarfragment$4 extends BaseFragment.StandardActionBar {
    final FinderStarfragment starfragment;

    FinderStarfragment$4(final FinderStarfragment starfragment, final BaseFragment fragment) {
        fragment.super();
        this.starfragment = starfragment;
    }

    @Override
    public final boolean isShowBackButton() {
        return true;
    }

    @Override
    public final boolean isShowRightButton() {
        return false;
    }

    /**
     * Uses the title argument when one is given, otherwise a string resource read through the
     * activity.
     */
    @Override
    public final String getTitle() {
        return starfragment.title != null ? starfragment.title : starfragment.getActivity().getString(R.string.setting_blacklist);
    }
}
