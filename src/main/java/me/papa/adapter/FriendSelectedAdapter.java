/*
 * Lists AtInfo entries, binding each into a FriendSelectedRowAdapter row. selectedMap is shared
 * with the row binder. For a BaseSelectFragment, getView also sets the row's selected toggle to
 * call onAtClick with that row's entry. The fragment's type decides which of the two paths handles
 * a tap.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.R;
import me.papa.adapter.row.FriendSelectedRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AtInfo;
import me.papa.publish.fragment.PublishBaseSelectFragment;
import me.papa.publisher.fragment.BaseSelectFragment;

/**
 * Friends to mention, one per row, each with the toggle that selects it. A tap on the toggle goes
 * to the fragment's onAtClick.
 */
public class FriendSelectedAdapter extends AbstractAdapter<AtInfo> {
	protected BaseListFragment fragment;

	/**
	 * The caller's map, kept by reference and passed to every row bind.
	 */
	private Map<String, AtInfo> selectedMap;

	public FriendSelectedAdapter(Context context, BaseListFragment fragment, Map<String, AtInfo> selectedMap) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.selectedMap = selectedMap;
		// items starts empty. selectedMap is stored as given.
		items = new ArrayList<AtInfo>();
	}

	@Override
	public void addItem(List<AtInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(AtInfo item) {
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
			// Created only when none is recycled. It is rebound on every call.
			convertView = FriendSelectedRowAdapter.createView(parent);
		}
		// Final so the click listener below keeps this row's entry.
		final AtInfo atInfo = items.get(position);
		FriendSelectedRowAdapter.bindView(convertView, atInfo,
				fragment instanceof PublishBaseSelectFragment ? (PublishBaseSelectFragment) fragment : null, selectedMap);
		// The row hands the toggle to PublishBaseSelectFragment; the other select screens get it here.
		if (fragment instanceof BaseSelectFragment && atInfo != null) {
			// The listener is set again on every bind, so a recycled row calls onAtClick for its
			// current entry. A null entry leaves any earlier listener in place.
			convertView.findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((BaseSelectFragment) fragment).onAtClick(atInfo);
				}
			});
		}
		return convertView;
	}
}
