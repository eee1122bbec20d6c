package me.papa.fragment;

import android.view.View;

import me.papa.utils.FragmentUtils;

/**
 * Search button handler. It replaces the current fragment with global search and passes no
 * arguments.
 */
final class DailySpankListFragment$2$1 implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
       FragmentUtils.replaceFragment(outerActionBar.outerFragment.getActivity(),
               new GlobalSearchFragment(), null);

	}
	
	final DailySpankListFragment$2 outerActionBar;

	DailySpankListFragment$2$1(DailySpankListFragment$2 p1) {
		super();
		this.outerActionBar = p1;
	}

}
