/*
 * Holds FollowInfo entries in one list, and each getView binds the entry at that position into a
 * FinderStarRowAdapter row with the fragment. There is no position-based state, so rows depend
 * only on their entry.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FinderStarRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;

/**
 * Recommended users, one per row, with a follow button.
 */
public class FinderStarAdapter extends AbstractAdapter<FollowInfo> {
	protected BaseFragment fragment;

	public FinderStarAdapter(Context context, BaseFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<FollowInfo>();
	}

	@Override
	public void addItem(List<FollowInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(FollowInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public FollowInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row view is made only when the list has none to recycle.
			convertView = FinderStarRowAdapter.createView(parent);
		}
		// Rebinding on every call keeps a recycled view in step with its entry.
		FinderStarRowAdapter.bindView(convertView, items.get(position), fragment);
		return convertView;
	}
}
