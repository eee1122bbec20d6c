package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.papa.AppContext;
import me.papa.R;

final class FriendSearchFragment$6 extends BaseFragment.StandardActionBar {
	final FriendSearchFragment owner;

	FriendSearchFragment$6(FriendSearchFragment this$0, BaseFragment fragment) {
		fragment.super();
		owner = this$0;
	}

	@Override
	public final boolean isSearchEnabled() {
		return true;
	}
	
	@Override
	public final String getTitle() {
		// The title joins the label and the current keyword with " - "; performSearch sets a ":"
		// form on the action bar directly.
		return AppContext.getContext().getString(R.string.friend_search) + " - " 
		+ owner.keyword;
	}
	
	@Override
	public final boolean isHomeEnabled() {
		// The home button is turned off for this screen.
		return false;
	}
	
	@Override
	public final View createCustomView(LayoutInflater inflater,
			ViewGroup vg) {
		View ret = inflater.inflate(R.layout.action_bar_push, vg);

		ImageView search = (ImageView) ret
				.findViewById(R.id.btn_search);
		ImageView invite = (ImageView) ret
				.findViewById(R.id.btn_invite);
		// Both buttons go to the fragment's onClick, which tells them apart by view id.
		search.setOnClickListener(owner);
		invite.setOnClickListener(owner);

		return ret;
	}
}
