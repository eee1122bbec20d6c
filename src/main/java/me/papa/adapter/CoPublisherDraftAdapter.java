package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CoPublisherDraftRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.listener.CoPublisherDraftClickListener;
import me.papa.model.CoPublisherDraftInfo;

/**
 * One draft per row. The click listener passed in is handed to every row binding.
 */
public class CoPublisherDraftAdapter extends AbstractAdapter<CoPublisherDraftInfo> {
	protected BaseListFragment fragment;
	private CoPublisherDraftClickListener clickListener;
	
	/**
	 * fragment and clickListener are stored as given and passed unchanged to each row.
	 */
	public CoPublisherDraftAdapter(Context context, BaseListFragment fragment, CoPublisherDraftClickListener clickListener) {
		items = new ArrayList<CoPublisherDraftInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.clickListener = clickListener;
	}
	
	@Override
	public void addItem(CoPublisherDraftInfo item) {
		items.add(item);
	}
	
	@Override
	public void clearItem() {
		items.clear();
	}
	
	@Override
	public CoPublisherDraftInfo getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = CoPublisherDraftRowAdapter.createView(parent);
		}
		// Rows are bound straight from items, so position must be below the item count.
		CoPublisherDraftRowAdapter.bindView(position, convertView, items.get(position), fragment, clickListener);
		return convertView;
	}
	
	@Override
	public void addItem(List<CoPublisherDraftInfo> items) {
		this.items.addAll(items);
	}
}
