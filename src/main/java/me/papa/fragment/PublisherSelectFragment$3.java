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
		// Searches when the action comes without a KeyEvent, or on its key-down. Returns false so
		// default handling still runs.
		if (paramKeyEvent == null || paramKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
			this.fragment.search();
		return false;
	}
}
