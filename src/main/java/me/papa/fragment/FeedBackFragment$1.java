package me.papa.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.R;
import me.papa.widget.ActionbarButton;

/**
 * Action bar for feedback: home enabled, no back button, and a submit button whose state follows
 * the input.
 */
final class FeedBackFragment$1 extends BaseFragment.StandardActionBar {


	@Override
	public final boolean isHomeEnabled() {
        return true;
    }


	@Override
	public final boolean hasBackButton() {
        return false;
    }


	@Override
	public final String getTitle() {
        return outerFragment.getResources().getString(2131558646);
    }


	@Override
	public final View createActionBarView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(2130903043, container);
        // submitButton is created here, so the text watcher and click handler can only be attached
        // after this point.
        outerFragment.submitButton = (ActionbarButton) view.findViewById(R.id.finish_button);
        outerFragment.submitButton.setResource(2131558559);
        outerFragment.submitButton.setBackgroundResource(2130837520);
        // inputView must already be set before this runs. Empty text greys out and disables the
        // button.
        if(TextUtils.isEmpty(outerFragment.inputView.getText().toString())){
        	outerFragment.submitButton.setImageResource(2130837529);
        	outerFragment.submitButton.setGrayed(true);
        	outerFragment.submitButton.setDisabled(true);
        } else {
        	outerFragment.submitButton.setGrayed(false);
        	outerFragment.submitButton.setDisabled(false);
        }
        outerFragment.setupTextWatcher();
        outerFragment.submitButton.setOnClickListener(new FeedBackFragment$1$1(this));
        return view;
    }
	
	final FeedBackFragment outerFragment;

	FeedBackFragment$1(FeedBackFragment p1, BaseFragment p2) {
		p2.super();
		this.outerFragment = p1;
	}
}
