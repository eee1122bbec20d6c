package me.papa.fragment;

import android.view.View;

import me.papa.Preferences;
import me.papa.utils.FragmentUtils;

final class FriendshipFragment$4 implements View.OnClickListener
{
    final FriendshipFragment fragment;

    FriendshipFragment$4(FriendshipFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        // Setting the preference to 0 keeps the guide from showing again, since it shows only at
        // 2. The tap then opens the invite page.
        Preferences.getInstance(view.getContext()).setGuideFriends(0);
        fragment.guideStub.setVisibility(8);
        FragmentUtils.navigateToInNewActivity(view.getContext(), new InviteHolderFragment(), null);
    }
}
