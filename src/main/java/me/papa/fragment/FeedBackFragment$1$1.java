package me.papa.fragment;

import android.text.TextUtils;
import android.view.View;

import me.papa.api.request.FeedbackRequest;
import me.papa.utils.Utils;

final class FeedBackFragment$1$1 implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
        // Empty input sends nothing. Text made only of spaces still passes, since only length is
        // checked.
        if (!TextUtils.isEmpty(outerActionBar.outerFragment.inputView.getText())) {
            // The text is sent with the network name and the update version appended in brackets.
            new FeedbackRequest(outerActionBar.outerFragment.getActivity(), outerActionBar.outerFragment.getLoaderManager(),
                    new FeedBackFragment.FeedbackCallbacks(outerActionBar.outerFragment)).submitContent(outerActionBar.outerFragment.inputView.getText()
                    .toString() + " [当前网络: " + outerActionBar.outerFragment.networkInfo + ", 内部版本:"
                    + Utils.getUpdateVersion() + "]");
        }

	}
	
	final FeedBackFragment$1 outerActionBar;

	FeedBackFragment$1$1(FeedBackFragment$1 p1) {
		super();
		this.outerActionBar = p1;
	}
}
