package me.papa.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import me.papa.adapter.HolderPagerAdapter;

public class PublisherSelectFragment$FollowPageAdapter extends HolderPagerAdapter {
	final PublisherSelectFragment fragment;

	public PublisherSelectFragment$FollowPageAdapter(PublisherSelectFragment paramFragment, FragmentManager paramFragmentManager) {
		super(paramFragmentManager);
		fragment = paramFragment;
	}

	/**
	 * Pages must match the tab order set in onCreateView. Position 0 is always Papa, and later
	 * positions depend on selectType.
	 */
	@Override
	public Fragment getItem(int paramInt) {
		switch (paramInt) {
		case 0:
			return new PublisherSelectFragmentPapa();
		case 1:
			switch (fragment.selectType) {
				case 2:
				case 7:
					return new PublisherSelectFragment$FollowPageAdapter$2(this);
				case 1:
				case 3:
				case 6:
				case 8:
					return new PublisherSelectFragment$FollowPageAdapter$1(this);
				case 5:
					return new PublisherSelectFragment$FollowPageAdapter$3(this);
			}
			// other types fall through to the choice for the third tab
		case 2:
			// Types 3 and 8 give QQ, types 6 and 7 give Renren. Any other type falls through to
			// Renren.
			switch (fragment.selectType) {
			case 3:
			case 8:
				return new PublisherSelectFragment$FollowPageAdapter$4(this);
			case 6:
			case 7:
				return new PublisherSelectFragment$FollowPageAdapter$5(this);
			}
		// Only selectType 8 has a fourth tab, which is Renren.
		case 3:
			return new PublisherSelectFragment$FollowPageAdapter$6(this);
		default:
		break;

		}
		return null;
	}

	@Override
	public int getCount() {
		// Page count equals tab count, so setTabs must run first.
		return fragment.tabTextViews.length;
	}
}
