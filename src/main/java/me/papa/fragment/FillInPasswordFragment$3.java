package me.papa.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class FillInPasswordFragment$3 implements TextView.OnEditorActionListener {


	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// NEXT moves focus to the code field. Returning false lets the editor's default handling
		// run too.
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			outerFragment.codeInput.setFocusable(true);
			outerFragment.codeInput.requestFocus();
			outerFragment.codeInput.setFocusableInTouchMode(true);
		}
		return false;
	}
	
	final FillInPasswordFragment outerFragment;

	FillInPasswordFragment$3(FillInPasswordFragment p1) {
		super();
		this.outerFragment = p1;
	}

}
