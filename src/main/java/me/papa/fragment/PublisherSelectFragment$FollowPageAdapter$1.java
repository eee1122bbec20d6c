/*
 * Opens the Sina page for FollowPageAdapter (position 1 when selectType is 1, 3, 6 or 8). After
 * super.onCreate it sets userId to the current user's id from AuthHelper.
 */
package me.papa.fragment;

import android.os.Bundle;

import me.papa.service.AuthHelper;

final class PublisherSelectFragment$FollowPageAdapter$1 extends
		PublisherSelectFragmentSina {
	final PublisherSelectFragment.FollowPageAdapter adapter;

	PublisherSelectFragment$FollowPageAdapter$1(
			PublisherSelectFragment.FollowPageAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.userId = AuthHelper.getInstance().getCurrentUser().getId();
	}
}
