/*
 * Shows co-publish drafts one per row, with CoPublishDraftRowAdapter building each view and
 * binding it with the fragment and the click listener passed in at construction. Entries are
 * appended or cleared in place, and the caller must refresh the list afterwards.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CoPublishDraftRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.listener.CoPublishDraftClickListener;
import me.papa.model.CoPublishDraftInfo;

public class CoPublishDraftAdapter extends AbstractAdapter<CoPublishDraftInfo> {
	protected BaseListFragment fragment;
	/**
	 * Passed unchanged into every row bind; the adapter never calls it itself.
	 */
	private CoPublishDraftClickListener clickListener;
	
	public CoPublishDraftAdapter(Context context, BaseListFragment fragment, CoPublishDraftClickListener clickListener) {
		items = new ArrayList<CoPublishDraftInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.clickListener = clickListener;
	}
	
	@Override
	public void addItem(CoPublishDraftInfo item) {
		items.add(item);
	}
	
	@Override
	public void clearItem() {
		items.clear();
	}
	
	@Override
	public CoPublishDraftInfo getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = CoPublishDraftRowAdapter.createView(parent);
		}
		// A recycled row is rebound with the current draft and the same listener, so the listener
		// is shared by all rows.
		CoPublishDraftRowAdapter.bindView(position, convertView, items.get(position), fragment, clickListener);
		return convertView;
	}
	
	@Override
	public void addItem(List<CoPublishDraftInfo> items) {
		this.items.addAll(items);
	}
}
