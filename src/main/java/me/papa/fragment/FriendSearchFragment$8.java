package me.papa.fragment;

final class FriendSearchFragment$8 implements Runnable {
	final FriendSearchFragment owner;
	
	FriendSearchFragment$8(FriendSearchFragment this$0) {
		owner = this$0;
	}

	@Override
	public final void run() {
		// The input is made focusable before focus is requested, so the keyboard opens on it.
		owner.searchInput.setFocusable(true);
		owner.searchInput.setFocusableInTouchMode(true);
		owner.searchInput.requestFocus();
		owner.showKeyboard();
	}
}
