/*
 * Supplies the action bar for PushSettingFragment: an inner StandardActionBar bound to that
 * fragment through fragment.super(), titled with the push settings string and showing a back
 * button.
 */
package me.papa.setting.fragment;

import me.papa.R;
import me.papa.fragment.BaseFragment;

class PushSettingActionBar extends BaseFragment.StandardActionBar {
    final PushSettingFragment fragment;

    PushSettingActionBar(PushSettingFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public String getTitle() {
        return fragment.getResources().getString(R.string.push_actionbar_title);
    }

    @Override
    public boolean showBackButton() {
        return true;
    }
}
