package me.papa.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

final class PublisherSelectFragment$3 implements TextView.OnEditorActionListener {
	final PublisherSelectFragment fragment;

	PublisherSelectFragment$3(PublisherSelectFragment paramPublisherSelectFragment) {
		this.fragment = paramPublisherSelectFragment;
	}

	@Override
	public boolean onEditorAction(TextView paramTextView, int paramInt,
			KeyEvent paramKeyEvent) {
		// Searches only when a KeyEvent comes with the action. Returns false so default handling
		// still runs.
		if (paramKeyEvent != null)
			this.fragment.search();
		return false;
	}
}
