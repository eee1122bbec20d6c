/*
 * Sets up the action bar for the album detail screen. The title comes from a string resource. The
 * right side holds an image button whose clicks go to the owning AlbumDetailFragment, which
 * handles them in onClick.
 */
package me.papa.album.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseFragment;

class AlbumDetailActionBar extends BaseFragment.StandardActionBar {
    final AlbumDetailFragment fragment;

    AlbumDetailActionBar(AlbumDetailFragment fragment) {
        // A qualified super call is needed because StandardActionBar is an inner class and must be
        // bound to the fragment instance it serves.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public View customViewRight(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.actionbar_image_button, parent);
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.actionbar_compose);
        imageButton.setImageResource(R.drawable.profile_more_bg);
        imageButton.setOnClickListener(fragment);
        return view;
    }

    @Override
    public String getTitle() {
        return AppContext.getString(R.string.album_title);
    }
}
