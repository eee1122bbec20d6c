/*
 * Builds the profile screen's action bar. The right slot is one image button whose icon depends on
 * the fragment's isSelf flag. Its clicks go to ProfileFragment.onClick, which opens settings or
 * the more dialog.
 */
package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import me.papa.R;

class ProfileActionBar extends BaseFragment.StandardActionBar {
    final ProfileFragment profileFragment;

    ProfileActionBar(final ProfileFragment fragment) {
        // StandardActionBar is an inner class of BaseFragment, so this qualified super call makes
        // the fragment its enclosing instance.
        fragment.super();
        profileFragment = fragment;
    }

    @Override
    public View customViewRight(LayoutInflater inflater, ViewGroup container) {
        View composeActionBarView = inflater.inflate(R.layout.actionbar_image_button, container);
        ImageButton composeButton = (ImageButton) composeActionBarView
                .findViewById(R.id.actionbar_compose);
        composeButton.setImageResource(
                profileFragment.isSelf ? R.drawable.profile_setting_bg : R.drawable.profile_more_bg);
        composeButton.setOnClickListener(profileFragment);

        return composeActionBarView;
    }

    @Override
    public boolean showBackButton() {
        // Other profiles always get a back button; the own profile defers to the base class.
        return profileFragment.isSelfProfile(profileFragment.user) ? super.showBackButton() : true;
    }
}
