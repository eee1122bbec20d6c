package me.papa.share.fragment;

import android.os.Bundle;
import android.view.View;

import me.papa.fragment.BaseFragment;

/**
 * Base of the share panels: each names its title and text and how it closes. V is the panel's
 * view once created.
 */
public abstract class BaseShareFragment extends BaseFragment {
	protected View V;

	public abstract void finish();

	public abstract String getDesc();

	public abstract String getTitle();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		V = view;
	}
}
