package me.papa.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.widget.PullToRefreshBase;

final class FollowingInfoFragment$2 implements PullToRefreshBase.OnRefreshListener {
	final FollowingInfoFragment owner;
	
	FollowingInfoFragment$2(FollowingInfoFragment this$0) {
		owner = this$0;
	}

	@Override
	public final void onRefresh() {
		// sendBroadcastSync runs the local receivers before it returns, so they finish before the
		// reload starts.
		LocalBroadcastManager.getInstance(
				owner.getActivity()).sendBroadcastSync(
				new Intent(
						"me.papa.new_message"));
		owner.loadData(true);
	}
}
