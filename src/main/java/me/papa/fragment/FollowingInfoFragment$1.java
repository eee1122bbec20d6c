package me.papa.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.papa.model.FollowInfo;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;

final class FollowingInfoFragment$1 implements AdapterView.OnItemClickListener {
	final FollowingInfoFragment owner;

	FollowingInfoFragment$1(FollowingInfoFragment this$0){
		owner = this$0;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent,
			View view, int position, long id) {

		// Click positions include list header views. Subtracting headersCount gives the adapter
		// index; for example, with 1 header, position 1 is item 0. Clicks past the last item are
		// ignored.
		int headersCount = owner.getListHeaderViewsCount();
		if (position >= 0
				&& position < owner.getAdapter().getCount()
						+ headersCount) {
			FollowInfo i = (FollowInfo) owner.getAdapter().getItem(
					position - headersCount);
			if (i != null && i.getUser() != null) {
				GatherUtil.saveStatisticLog(i.getUser()
						.getStatistics());
                //去掉new标签
                i.setUnread(false);
                owner.getAdapter().notifyDataSetChanged();

				// The user is cached before ProfileFragment opens, because that fragment is handed
				// only the id.
				UserStore.getInstance(
						owner.getActivity())
						.put(i.getUser()
								.getId(), i.getUser());

				Bundle bundle = new Bundle();
				bundle.putString(
						"me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
						i.getUser().getId());
				FragmentUtils.addFragment(
						owner.getActivity()
								.getSupportFragmentManager(),
						new ProfileFragment(), bundle);

			}
		}
	}
}
