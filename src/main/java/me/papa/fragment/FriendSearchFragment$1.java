package me.papa.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

final class FriendSearchFragment$1 implements TextView.OnEditorActionListener {
	final FriendSearchFragment owner;
	
	FriendSearchFragment$1(FriendSearchFragment this$0) {
		owner = this$0;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		// A search runs when the action comes without a KeyEvent, or on its key-down. Returning false lets the
		// editor's default handling run as well.
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
			owner.performSearch();
		}
		return false;
	}
}
