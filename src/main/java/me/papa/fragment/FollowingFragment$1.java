package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.FollowInfo;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;

/**
 * Opens the profile of the tapped entry.
 */
final class FollowingFragment$1 implements AdapterView.OnItemClickListener
{

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        int headerCount = fragment.getListHeaderViewsCount();
        // Adapter index is position minus the header count. For example, with one header, position
        // 3 is item 2. Positions past the last item are ignored.
        if (position >= 0 && position < headerCount + fragment.getAdapter().getCount())
        {
            FollowInfo followInfo = (FollowInfo)fragment.getAdapter().getItem(position - headerCount);
            if (followInfo != null && followInfo.getUser() != null)
            {
                GatherUtil.saveStatisticLog(followInfo.getUser().getStatistics());
                
                // The user is stored in UserStore under the same id that is passed to the profile
                // in the bundle.
                UserStore.getInstance(fragment.getActivity()).put(followInfo.getUser().getId(), followInfo.getUser());
                Bundle bundle = new Bundle();
                bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", followInfo.getUser().getId());
                FragmentUtils.showFragment(fragment.getFragmentManager(), new ProfileFragment(), bundle);
            }
        }
    }

    final FollowingFragment fragment;

    FollowingFragment$1(FollowingFragment followingfragment)
    {
        fragment = followingfragment;
    }
}
