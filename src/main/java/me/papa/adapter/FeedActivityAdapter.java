/*
 * Holds feed activities in one list, and each getView binds the activity at that position into a
 * FeedActivityRowAdapter row. The context, the fragment and the position are passed to every row
 * bind.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FeedActivityRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedActivityInfo;

/**
 * Activities of users (the posts they liked), one per row.
 */
public class FeedActivityAdapter extends AbstractAdapter<FeedActivityInfo> {
	protected BaseListFragment fragment;

	public FeedActivityAdapter(Context context, BaseListFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<FeedActivityInfo>();
	}

	@Override
	public void addItem(List<FeedActivityInfo> list) {
		// Appends in the order given. A null list throws from ArrayList.addAll.
		items.addAll(list);
	}

	@Override
	public void addItem(FeedActivityInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public FeedActivityInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row view is made only when the list has none to recycle. Binding runs on every
			// call, so recycled rows show the current item.
			convertView = FeedActivityRowAdapter.createView(parent);
		}
		FeedActivityRowAdapter.bindView(convertView, context, fragment, position, items.get(position));
		return convertView;
	}
}
