/*
 * Opens the Renren page that FollowPageAdapter uses at position 1 when selectType is 5. After
 * super.onCreate it sets userId to the current user's id from AuthHelper.
 */
package me.papa.fragment;

import android.os.Bundle;

import me.papa.service.AuthHelper;

final class PublisherSelectFragment$FollowPageAdapter$3 extends
		PublisherSelectFragmentRenren {
	final PublisherSelectFragment.FollowPageAdapter adapter;

	PublisherSelectFragment$FollowPageAdapter$3(
			PublisherSelectFragment.FollowPageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.userId = AuthHelper.getInstance().getCurrentUser().getId();
	}
}
