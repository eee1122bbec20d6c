package me.papa.fragment;

import me.papa.R;

/**
 * Action bar for the push settings screen: the title is shown and up navigation is off.
 */
final class PushSettingFragment$1 extends BaseFragment.StandardActionBar {
    final PushSettingFragment fragment;

    PushSettingFragment$1(final PushSettingFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public final boolean isTitleVisible() {
        return Boolean.TRUE;
    }

    @Override
    public final boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    public final String getTitle() {
        // Read from resources on each call, so it follows the current locale.
        return fragment.getResources().getString(R.string.push_setting_title);
    }
}
