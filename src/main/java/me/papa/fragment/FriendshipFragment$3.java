package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Action bar with the home button on, no overflow menu, and a custom view holding search and share
 * buttons.
 */
final class FriendshipFragment$3 extends BaseFragment.StandardActionBar
{
    final FriendshipFragment fragment;

    FriendshipFragment$3(FriendshipFragment fragment, BaseFragment basefragment)
    {
        basefragment.super();
        this.fragment = fragment;
    }

    @Override
    public final boolean isHomeEnabled()
    {
        return Boolean.TRUE;
    }

    @Override
    public final View createCustomView(LayoutInflater inflater, ViewGroup container)
    {
        // The two-argument inflate attaches the layout to a non-null container and returns the
        // container, so the lookups below search the container.
        View view = inflater.inflate(2130903048, container);
        ImageView search = (ImageView)view.findViewById(2131231315);
        search.setOnClickListener(new FriendshipFragment$3$1(this));
        ImageView share = (ImageView)view.findViewById(2131231156);
        share.setOnClickListener(new FriendshipFragment$3$2(this));
        return view;
    }

    @Override
    public final boolean isOverflowEnabled()
    {
        return false;
    }

    @Override
    public final String getTitle()
    {
        // Title string read through the activity.
        return fragment.getActivity().getString(2131558445);
    }
}
