package me.papa.fragment;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class FillInPasswordFragment$4 implements TextView.OnEditorActionListener {

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// GO submits. Returning false leaves the default handling to the editor for every action.
		if (actionId == EditorInfo.IME_ACTION_GO) {
			FillInPasswordFragment.submit(outerFragment);
		}
		return false;
	}
	
	final FillInPasswordFragment outerFragment;

	FillInPasswordFragment$4(FillInPasswordFragment p1) {
		super();
		this.outerFragment = p1;
	}

}
