package me.papa.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;

final class FriendSearchFragment$2 implements TextWatcher {
	final FriendSearchFragment owner;
	
	FriendSearchFragment$2(FriendSearchFragment this$0) {
		owner = this$0;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		// Non-empty text shows the clear button and, while the container is visible, a dropdown
		// popup that offers to search the typed text.
		if (!TextUtils.isEmpty(s.toString())) {
			owner.clearButton.setVisibility(View.VISIBLE);
			// The popup is created only once; later edits just update its text.
			if (owner.popupContainer.getVisibility() == View.VISIBLE && owner.popupWindow == null) {
				View v = View.inflate(owner.getActivity(), R.layout.pop_up_search, null);
				v.setFocusableInTouchMode(true);
				owner.popupWindow = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				owner.popupText = (TextView) v.findViewById(R.id.tv_search);
				owner.popupText.setOnClickListener(owner);
				// Not focusable, so keystrokes keep going to searchInput instead of the popup.
				owner.popupWindow.setFocusable(false);
				owner.popupWindow.setBackgroundDrawable(new BitmapDrawable());
				owner.popupWindow.showAsDropDown(owner.popupContainer, 0, 0);
			}
			if (owner.popupWindow != null) {
				owner.popupText.setText(String.format(AppContext.getContext().getString(R.string.popup_search), s.toString()));
			}
		} else {
			// Empty text hides the clear button and drops the popup, so the next non-empty text
			// builds a new one.
			owner.clearButton.setVisibility(View.INVISIBLE);
			
			if (owner.popupWindow != null) {
				owner.popupWindow.dismiss();
				owner.popupWindow = null;
			}
		}
	}
}
