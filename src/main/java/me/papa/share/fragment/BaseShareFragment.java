package me.papa.share.fragment;

import me.papa.fragment.BaseFragment;

/**
 * Base of the share panels: each names its title and text and how it closes.
 */
public abstract class BaseShareFragment extends BaseFragment {

	public abstract void finish();

	public abstract String getDesc();

	public abstract String getTitle();
}
