package me.papa.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import me.papa.adapter.HolderPagerAdapter;

public class FriendshipFragment$FollowPageAdapter extends HolderPagerAdapter
{
    final FriendshipFragment fragment;

    public FriendshipFragment$FollowPageAdapter(FriendshipFragment fragment, FragmentManager manager)
    {
        super(manager);
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        // Always three pages, matching the three indicator tabs.
        return 3;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Positions 0 and 1 are both FollowingInfoFragment, built with different ids. Any other
        // position gives the recommendation page.
        return position == 0? FollowingInfoFragment.newInstance(2131230889):position == 1? FollowingInfoFragment.newInstance(2131230888):RecommendInternalFragment.newInstance();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Delegates unchanged. The page listener casts its result to the page fragment type.
        return super.instantiateItem(container, position);
    }
}
