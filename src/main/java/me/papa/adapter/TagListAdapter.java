/*
 * Holds TagInfo entries in one list, and each getView binds the entry at that position into a
 * TagRowAdapter row with the fragment.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.TagRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.TagInfo;

/**
 * One TagInfo per row.
 */
public class TagListAdapter extends AbstractAdapter<TagInfo> {
	protected BaseFragment fragment;

	public TagListAdapter(Context context, BaseFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<TagInfo>();
	}

	@Override
	public void addItem(List<TagInfo> list) {
		// Appends in the order given. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(TagInfo item) {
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
			// A row view is created only when the list has none to recycle.
			convertView = TagRowAdapter.createView(parent);
		}
		// Rebinding on every call keeps a recycled view in step with its tag.
		TagRowAdapter.bindView(convertView, items.get(position), fragment);
		return convertView;
	}
}
