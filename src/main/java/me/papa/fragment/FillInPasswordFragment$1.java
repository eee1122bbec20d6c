package me.papa.fragment;

import android.view.View;

final class FillInPasswordFragment$1 implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		// The submit button runs the same checks as the keyboard GO action.
		FillInPasswordFragment.submit(outerFragment);
	}
	
	final FillInPasswordFragment outerFragment;

	FillInPasswordFragment$1(FillInPasswordFragment p1) {
		super();
		this.outerFragment = p1;
	}

}
