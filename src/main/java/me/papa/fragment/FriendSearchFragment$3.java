package me.papa.fragment;

import android.view.KeyEvent;
import android.view.View;

final class FriendSearchFragment$3 implements View.OnKeyListener {
	final FriendSearchFragment owner;
	
	FriendSearchFragment$3(FriendSearchFragment this$0) {
		owner = this$0;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back closes the popup and its container and consumes the key. In all other cases, Back
		// is left to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && owner.popupContainer.getVisibility() == View.VISIBLE) {
			if (owner.popupWindow != null) {
				owner.popupWindow.dismiss();
				owner.popupWindow = null;
			}
			owner.popupContainer.setVisibility(View.GONE);
			return true;
		}
		
		return false;
	}
}
