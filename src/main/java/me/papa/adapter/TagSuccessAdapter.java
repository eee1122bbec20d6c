/*
 * Adapter that keeps TagInfo items in a plain list and draws each one as a row built and filled by
 * TagRowAdapter, reusing convertView when the list hands one in. The fragment is kept and passed
 * to every bind, so that the row's handlers can reach it. The inflater is made only when the
 * fragment has an activity at construction time.
 */
package me.papa.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.TagRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.TagInfo;

/**
 * Channels found by a search, one per row with its post count.
 */
public class TagSuccessAdapter extends AbstractAdapter<TagInfo> {
	protected BaseFragment fragment;

	public TagSuccessAdapter(BaseFragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		// getActivity() returns null while the fragment is not attached; then context stays null
		// and no inflater is created.
		if (context != null) {
			this.inflater = LayoutInflater.from(context);
		}
		items = new ArrayList<TagInfo>();
	}

	@Override
	public void addItem(List<TagInfo> list) {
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
			convertView = TagRowAdapter.createView(parent);
		}
		// Binding runs for new and recycled views alike, so a reused view always shows the item at
		// this position.
		TagRowAdapter.bindView(convertView, items.get(position), fragment);
		return convertView;
	}
}
