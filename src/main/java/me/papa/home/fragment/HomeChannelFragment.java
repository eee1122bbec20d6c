package me.papa.home.fragment;

/**
 * The channel page of the home pager (HomeHolderFragment, second tab): the home channel list of
 * HomeMusicFragment, under the name the pager and the channel adapter use.
 */
public class HomeChannelFragment extends HomeMusicFragment {
}
