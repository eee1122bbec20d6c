package me.papa.fragment;

import android.view.View;

import me.papa.utils.FragmentUtils;

final class FriendshipFragment$3$1 implements View.OnClickListener
{
    final FriendshipFragment$3 owner;

    FriendshipFragment$3$1(FriendshipFragment$3 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        // The search button opens the global search page.
        FragmentUtils.openFragment(owner.fragment.getActivity(), new GlobalSearchFragment(), null);
    }
}
