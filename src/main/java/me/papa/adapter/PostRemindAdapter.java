/*
 * Lists friend profiles for post-reminder settings and serves two screens: a settings fragment and
 * an older fragment of the same simple name in another package. The profiles live in a private
 * list instead of the base items list. Each row is bound with whichever fragment was given to the
 * constructor.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.PostRemindRowAdapter;
import me.papa.model.ProfileInfo;
import me.papa.setting.fragment.FriendsPostRemindFragment;

public class PostRemindAdapter extends AbstractAdapter<ProfileInfo> {
	protected FriendsPostRemindFragment fragment;
	private List<ProfileInfo> profiles;
	private me.papa.fragment.FriendsPostRemindFragment olderFragment;

	public PostRemindAdapter(FriendsPostRemindFragment fragment, Context context) {
		this.fragment = fragment;
		profiles = new ArrayList<ProfileInfo>();
	}

	/**
	 * For the older friends screen, whose rows go back to it.
	 */
	public PostRemindAdapter(me.papa.fragment.FriendsPostRemindFragment fragment) {
		this.olderFragment = fragment;
		profiles = new ArrayList<ProfileInfo>();
	}

	@Override
	public void addItem(List<ProfileInfo> object) {
		// Passing null throws, since addAll needs a collection.
		profiles.addAll(object);
	}

	@Override
	public void addItem(ProfileInfo object) {
		profiles.add(object);
	}

	@Override
	public void clearItem() {
		profiles.clear();
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		return profiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = PostRemindRowAdapter.createView(viewGroup);
		}
		// Only one constructor sets olderFragment, so its presence decides which fragment the row
		// reports back to.
		if (olderFragment != null) {
			PostRemindRowAdapter.bindView(view, profiles.get(position), olderFragment);
		} else {
			PostRemindRowAdapter.bindView(view, profiles.get(position), fragment);
		}
		return view;
	}

}
