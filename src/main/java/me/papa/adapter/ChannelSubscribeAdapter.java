/*
 * Shows subscribed channels one per row, with ChannelSubscribeRowAdapter creating and binding each
 * view. Entries can be appended, cleared or removed by position. None of these calls refresh the
 * list, so callers must call notifyDataSetChanged afterwards.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ChannelSubscribeRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SubscribedChannelInfo;

public class ChannelSubscribeAdapter extends AbstractAdapter<SubscribedChannelInfo> {
	protected BaseListFragment fragment;

	public ChannelSubscribeAdapter(Context context,
			BaseListFragment fragment) {
		// Unlike the other channel adapters, this one always replaces the list with a fresh empty
		// one.
		items = new ArrayList<SubscribedChannelInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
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
	public SubscribedChannelInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the removed entry, typed as Object; an out-of-range position throws from the list.
	 */
	@Override
	public Object removeItem(int position) {
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = ChannelSubscribeRowAdapter.createView(parent);
		}

		// The row adapter receives the position first and the fragment last, an argument order
		// that differs from the sibling row adapters.
		ChannelSubscribeRowAdapter.bindView(position, convertView, items.get(position), fragment);
		return convertView;
	}

	@Override
	public void addItem(List<SubscribedChannelInfo> items) {
		this.items.addAll(items);
	}
}
