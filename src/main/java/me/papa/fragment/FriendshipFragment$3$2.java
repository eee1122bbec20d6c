package me.papa.fragment;

import android.view.View;

import me.papa.utils.FragmentUtils;

final class FriendshipFragment$3$2 implements View.OnClickListener
{
    final FriendshipFragment$3 owner;

    FriendshipFragment$3$2(FriendshipFragment$3 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        // The share button starts the invite page.
        FragmentUtils.navigateToInNewActivity(owner.fragment.getActivity(), new InviteHolderFragment(), null);
    }
}
