package me.papa.fragment;

import me.papa.widget.PullToRefreshBase;

final class DailySpankListFragment$1 implements PullToRefreshBase.OnRefreshListener {

    /**
    * 下拉刷新
    */
   @Override
	public final void onRefresh() {
       // A pull refresh asks for 21 items per page and reloads from the first page.
       outerFragment.setItemCountPerPage(21);
       outerFragment.loadData(true);
   }
   
	final DailySpankListFragment outerFragment;
	
	DailySpankListFragment$1(DailySpankListFragment p1) {
		super();
		this.outerFragment = p1;
	}

}
