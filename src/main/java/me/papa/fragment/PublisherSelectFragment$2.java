package me.papa.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;

/**
 * Keeps the clear button and the "search more" popup in step with the typed text.
 */
final class PublisherSelectFragment$2 implements TextWatcher {
	final PublisherSelectFragment fragment;

	PublisherSelectFragment$2(PublisherSelectFragment paramPublisherSelectFragment) {
		this.fragment = paramPublisherSelectFragment;
	}

	@Override
	public void afterTextChanged(Editable paramEditable) {
		// Empty text drops the popup, so the next non-empty text builds a new one.
		if (TextUtils.isEmpty(paramEditable.toString())) {
			this.fragment.clearButton.setVisibility(4);
			if (this.fragment.popupWindow != null) {
				this.fragment.popupWindow.dismiss();
				this.fragment.popupWindow = null;
			}
		} else {
			this.fragment.clearButton.setVisibility(0);
			// show the "search more" popup below the search bar while it is open
			if ((this.fragment.searchContainer.getVisibility() == 0)
					&& (this.fragment.popupWindow == null)) {
				View localView = View.inflate(this.fragment.getActivity(),
						R.layout.item_friend_select_search_more, null);
				localView.setFocusableInTouchMode(true);
				// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
				this.fragment.popupWindow = new PopupWindow(localView, -1, -2);
				this.fragment.popupTextView = ((TextView) localView
						.findViewById(R.id.confirm_btn));
				this.fragment.popupTextView
						.setOnClickListener(this.fragment);
				// Not focusable, so keys keep going to the search field while the popup shows.
				this.fragment.popupWindow.setFocusable(false);
				this.fragment.popupWindow.setBackgroundDrawable(new BitmapDrawable());
				this.fragment.popupWindow.showAsDropDown(this.fragment.searchContainer, 0, 0);
			}
			// The popup exists only while the search bar is open. Its label is refreshed on every
			// change and holds the typed text.
			if (this.fragment.popupWindow != null) {
				String str = String.format(
						AppContext.getContext()
								.getString(
										R.string.text_publish_select_friend_more_search),
						new Object[] { paramEditable.toString() });
				this.fragment.popupTextView.setText(str);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1,
			int paramInt2, int paramInt3) {
	}
}
