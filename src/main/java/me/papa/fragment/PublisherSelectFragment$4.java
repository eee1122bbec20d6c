package me.papa.fragment;

import android.view.KeyEvent;
import android.view.View;

final class PublisherSelectFragment$4 implements View.OnKeyListener {
	final PublisherSelectFragment fragment;

	PublisherSelectFragment$4(PublisherSelectFragment paramPublisherSelectFragment) {
		this.fragment = paramPublisherSelectFragment;
	}

	@Override
	public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent) {
		// Key code 4 is KEYCODE_BACK.
		boolean handled = false;
		// back key closes the open search bar
		if ((paramInt == 4)
				&& (this.fragment.searchContainer.getVisibility() == 0)) {
			// Consuming the key stops back from leaving the screen. The popup is nulled so it is
			// rebuilt later.
			handled = true;
			if (this.fragment.popupWindow != null) {
				this.fragment.popupWindow.dismiss();
				this.fragment.popupWindow = null;
			}
			this.fragment.searchContainer.setVisibility(8);
		}
		return handled;
	}
}
