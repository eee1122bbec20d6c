package me.papa.fragment;

import android.view.View;

final class FillInPasswordFragment$2 implements View.OnClickListener {

	@Override
	public final void onClick(View v) {
		// Resend tap. It is ignored while canResend is set.
		FillInPasswordFragment.resendCode(outerFragment);
	}
	
	final FillInPasswordFragment outerFragment;

	FillInPasswordFragment$2(FillInPasswordFragment p1) {
		super();
		this.outerFragment = p1;
	}

}
