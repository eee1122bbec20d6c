package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.papa.R;

/**
 * Back button on, standard right button off. The custom right view holds the search and confirm
 * icons, both sent to the fragment's onClick.
 */
final class PublisherSelectFragment$5 extends BaseFragment.StandardActionBar {
	private ImageView showButton;
	private ImageView confirmButton;
	final PublisherSelectFragment fragment;

	PublisherSelectFragment$5(
			PublisherSelectFragment paramPublisherSelectFragment,
			BaseFragment paramBaseFragment) {
		paramBaseFragment.super();
		this.fragment = paramPublisherSelectFragment;
	}

	@Override
	public boolean isShowBackButton() {
		return Boolean.valueOf(true);
	}

	@Override
	public boolean isShowRightButton() {
		return false;
	}

	@Override
	public View createRightView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup) {
		// Inflated with a root, so localView is paramViewGroup itself and the ids are found there.
		View localView = paramLayoutInflater.inflate(
				R.layout.actionbar_right_publish_select_friend,
				paramViewGroup);
		this.showButton = ((ImageView) localView.findViewById(R.id.search));
		this.showButton.setOnClickListener(this.fragment);
		this.confirmButton = ((ImageView) localView.findViewById(R.id.confirm));
		this.confirmButton.setOnClickListener(this.fragment);
		return localView;
	}

	@Override
	public String getTitle() {
		return this.fragment.getActivity().getString(
				R.string.actionbar_title_choose_contact);
	}
}
