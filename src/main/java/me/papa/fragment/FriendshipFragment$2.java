package me.papa.fragment;

import android.support.v4.view.ViewPager;

/**
 * On each page change, recolors the tabs and redraws the selected page's list.
 */
final class FriendshipFragment$2 implements ViewPager.OnPageChangeListener
{
    final FriendshipFragment fragment;

    FriendshipFragment$2(FriendshipFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrollStateChanged(int i)
    {
    }

    @Override
    public final void onPageScrolled(int i, float f, int j)
    {
    }

    @Override
    public final void onPageSelected(int i)
    {
        // The selected tab gets -16777216 and the other two get -7829368.
        if(i == 0) {
            fragment.followingTabView.setTextColor(-16777216);
            fragment.followerTabView.setTextColor(-7829368);
            fragment.suggestTabView.setTextColor(-7829368);
            FollowingInfoFragment followingInfoFragment = (FollowingInfoFragment)((FriendshipFragment$FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
            // The first selection after creation skips the redraw. Later selections redraw the
            // page's data.
            if(!fragment.firstLoad && followingInfoFragment != null) {
                followingInfoFragment.getAdapter().notifyDataSetChanged();
            }
        } else if(i == 1) {
            fragment.followingTabView.setTextColor(-7829368);
            fragment.followerTabView.setTextColor(-16777216);
            fragment.suggestTabView.setTextColor(-7829368);
            FollowingInfoFragment followingInfoFragment = (FollowingInfoFragment)((FriendshipFragment$FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
            if(!fragment.firstLoad && followingInfoFragment != null) {
                followingInfoFragment.getAdapter().notifyDataSetChanged();
            }
        } else if(i == 2) {
            fragment.followingTabView.setTextColor(-7829368);
            fragment.followerTabView.setTextColor(-7829368);
            fragment.suggestTabView.setTextColor(-16777216);
            // Position 2 holds a RecommendInternalFragment, so its cast and adapter getter differ
            // from positions 0 and 1.
            RecommendInternalFragment recommendFragment = (RecommendInternalFragment)((FriendshipFragment$FollowPageAdapter)fragment.viewPager.getAdapter()).instantiateItem(fragment.viewPager, i);
            if(!fragment.firstLoad && recommendFragment != null) {
                recommendFragment.getInternalAdapter().notifyDataSetChanged();
            }
        }

        // Cleared after the first selection, whichever page it was.
        if(fragment.firstLoad) {
            fragment.firstLoad = false;
        }

        // A view recreated on this same instance opens on this tab.
        fragment.pagePosition = i;
    }

}
