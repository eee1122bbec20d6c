/*
 * Shows a flat list of ChannelScoreInfo entries, one per row, with views built and filled by
 * ChannelRankRowAdapter. Entries are only appended or cleared; this adapter never calls
 * notifyDataSetChanged, so the caller refreshes the list after changes.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ChannelRankRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ChannelScoreInfo;

public class ChannelRankAdapter extends AbstractAdapter<ChannelScoreInfo> {
	protected BaseListFragment fragment;

	public ChannelRankAdapter(Context context, BaseListFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		// The list is created only when the base class has not already provided one.
		if (items == null) {
			items = new ArrayList<ChannelScoreInfo>();
		}
	}

	@Override
	public void addItem(ChannelScoreInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public ChannelScoreInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = ChannelRankRowAdapter.createView(parent);
		}

		// Both freshly created and recycled views are rebound here with the entry at this position
		// and its index.
		ChannelRankRowAdapter.bindView(fragment, convertView,
				items.get(position), position);

		return convertView;
	}

	@Override
	public int getCount() {
		// Each entry occupies exactly one row.
		return items.size();
	}

	@Override
	public void addItem(List<ChannelScoreInfo> items) {
		this.items.addAll(items);
	}

}
