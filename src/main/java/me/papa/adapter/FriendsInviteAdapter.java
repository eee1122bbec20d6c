/*
 * Holds InviteInfo entries in one list, and each getView binds the entry at that position into a
 * FriendsInviteRowAdapter row. The invite fragment and the fixed type string are passed to every
 * row bind.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FriendsInviteRowAdapter;
import me.papa.fragment.InviteListFragment;
import me.papa.model.InviteInfo;

/**
 * Friends from another network to invite or follow, one per row. type names that network.
 */
public class FriendsInviteAdapter extends AbstractAdapter<InviteInfo> {
	protected InviteListFragment fragment;

	/**
	 * Set once in the constructor and passed unchanged to every row bind.
	 */
	private String type;

	public FriendsInviteAdapter(Context context, InviteListFragment fragment, String type) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.type = type;
		items = new ArrayList<InviteInfo>();
	}

	@Override
	public void addItem(List<InviteInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(InviteInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row view is created only when none is recycled. It is rebound on every call.
			convertView = FriendsInviteRowAdapter.createView(parent);
		}
		FriendsInviteRowAdapter.bindView(fragment, convertView, items.get(position), type);
		return convertView;
	}
}
