package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;

final class FriendSearchFragment$4 implements AdapterView.OnItemClickListener {

	final FriendSearchFragment owner;
	
	FriendSearchFragment$4(FriendSearchFragment this$0) {
		owner = this$0;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {
		// Click positions include header views. Subtracting headersCount gives the adapter index;
		// for example, with 2 headers, position 2 is item 0.
		int headersCount = owner.getListHeaderViewsCount();
		if (position >= 0 && position<owner.getAdapter().getCount() + headersCount) {
			FollowInfo follow = (FollowInfo) owner.getAdapter().getItem(position - headersCount);
			if (follow != null) {
			    UserInfo user = follow.getUser();
                if (user != null){	   
                       GatherUtil.saveStatisticLog(user.getStatistics());
                       // The user is cached before the profile opens, because ProfileFragment
                       // receives only the id. This uses getFragmentManager(), not the activity's
                       // manager.
                       UserStore.getInstance(owner.getActivity()).put(user.getId(), user);
                        Bundle bundle = new Bundle();
                        bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", user.getId());
                        FragmentUtils.addFragment(owner.getFragmentManager(), new ProfileFragment(), bundle);
                }
            }
		}
	}
}
