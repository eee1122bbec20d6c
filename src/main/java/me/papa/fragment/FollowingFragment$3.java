package me.papa.fragment;

/**
 * Action bar with a back button, no right button and a title chosen by list type.
 */
final class FollowingFragment$3 extends BaseFragment.StandardActionBar
{

    @Override
    public final boolean isShowBackButton()
    {
        return Boolean.valueOf(true).booleanValue();
    }

    @Override
    public final boolean isShowRightButton()
    {
        return Boolean.valueOf(false).booleanValue();
    }

    @Override
    public final String getTitle()
    {
        // Needs an attached Activity to resolve the string.
        return fragment.getActivity().getString(fragment.type != 2131230889 ? 2131558456 : 2131558455);
    }

    final FollowingFragment fragment;

    FollowingFragment$3(FollowingFragment followingfragment, BaseFragment basefragment)
    {
        basefragment.super();
        fragment = followingfragment;
    }
}
