/*
 * Keeps FollowInfo entries in one list, and each getView binds the entry at that position into a
 * FollowRowAdapter row with the fragment. The fields are protected so subclasses share the same
 * list and fragment.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FollowRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;

/**
 * One FollowInfo per row, shown with FollowRowAdapter rows. Subclasses keep the list and the
 * fragment and change only the rows.
 */
public class FollowListAdapter extends AbstractAdapter<FollowInfo> {
	protected BaseFragment fragment;

	public FollowListAdapter(Context context, BaseFragment fragment) {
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
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public Object removeItem(int position) {
		// Returns the removed entry. Later entries move up one position.
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row view is created only when the list has none to recycle.
			convertView = FollowRowAdapter.createView(parent);
		}
		// Rebinding on every call keeps a recycled view in step with its entry.
		FollowRowAdapter.bindView(convertView, items.get(position), fragment);
		return convertView;
	}
}
