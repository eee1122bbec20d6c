package me.papa.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Keeps the submit button's look and enabled state in step with the input after each edit.
 */
final class FeedBackFragment$2 implements TextWatcher {

	@Override
	public final void afterTextChanged(Editable s) {
		// Any non-empty text, including only spaces, enables the button. The click handler applies
		// the same length rule.
		if (!TextUtils.isEmpty(s.toString())) {
	        outerFragment.submitButton.setBackgroundResource(2130837508);
	        outerFragment.submitButton.setImageResource(2130837528);
	        outerFragment.submitButton.setGrayed(false);
	        outerFragment.submitButton.setDisabled(false);
	    } else {
	        outerFragment.submitButton.setBackgroundResource(2130837520);
	        outerFragment.submitButton.setImageResource(2130837529);
	        outerFragment.submitButton.setGrayed(true);
	        outerFragment.submitButton.setDisabled(true);
	    }
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	final FeedBackFragment outerFragment;

	FeedBackFragment$2(FeedBackFragment p1) {
		super();
		this.outerFragment = p1;
	}
}
