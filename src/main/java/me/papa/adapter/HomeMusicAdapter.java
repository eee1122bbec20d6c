/*
 * Holds SubscribedChannelInfo entries in one list, and each getView binds the entry at that
 * position into a HomeMusicRowAdapter row. The home music fragment and the position are passed to
 * every row bind.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.HomeMusicRowAdapter;
import me.papa.home.fragment.HomeMusicFragment;
import me.papa.model.SubscribedChannelInfo;

/**
 * Channels on the home music page, one per row.
 */
public class HomeMusicAdapter extends AbstractAdapter<SubscribedChannelInfo> {
	protected HomeMusicFragment fragment;

	public HomeMusicAdapter(Context context, HomeMusicFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<SubscribedChannelInfo>();
	}

	@Override
	public void addItem(List<SubscribedChannelInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(SubscribedChannelInfo item) {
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
			// Created only when nothing is recycled. It is rebound on every call, with its
			// position.
			convertView = HomeMusicRowAdapter.createView(parent);
		}
		HomeMusicRowAdapter.bindView(position, convertView, items.get(position), fragment);
		return convertView;
	}
}
