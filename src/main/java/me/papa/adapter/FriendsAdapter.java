/*
 * Lists follow entries from FollowListAdapter in FriendsRowAdapter rows. A row is created only
 * when no recycled view is given, then bound to the entry at that position together with the
 * fragment.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import me.papa.adapter.row.FriendsRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;

public class FriendsAdapter extends FollowListAdapter {

	public FriendsAdapter(Context context, BaseListFragment fragment) {
		super(context, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		if (convertView != null) {
			v = convertView;
		} else {
			v = FriendsRowAdapter.createView(parent);
		}

		FriendsRowAdapter.bindView(v, (FollowInfo) items.get(position), fragment);

		return v;
	}

}
