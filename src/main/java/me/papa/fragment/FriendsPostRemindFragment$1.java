package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.ProfileInfo;
import me.papa.utils.FragmentUtils;

final class FriendsPostRemindFragment$1 implements AdapterView.OnItemClickListener
{
    final FriendsPostRemindFragment fragment;

    FriendsPostRemindFragment$1(FriendsPostRemindFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long j)
    {
        // Positions include list header rows, so the adapter index is i minus the header count.
        // With one header, position 3 is item 2.
        int headerViewCount = fragment.getListHeaderViewsCount();
        if (i >= 0 && i < headerViewCount + fragment.getPostRemindAdapter().getCount())
        {
            final ProfileInfo item = (ProfileInfo) fragment.getPostRemindAdapter().getItem(i
                    - headerViewCount);
            final Bundle args = new Bundle();
            // This literal key has to match the one ProfileFragment reads its user id from.
            args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", item.getUser().getId());
            FragmentUtils.replaceFragment(fragment.getFragmentManager(), new ProfileFragment(), args);
        }
    }
}
