/*
 * Holds the templates in one list in the order they were added, duplicates included. getView fills
 * each row from the item at that position through CoPublishTemplateRowAdapter, passing the
 * fragment along.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CoPublishTemplateRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.CoPublishTemplateInfo;

/**
 * The user's own co-publisher templates, one per row.
 */
public class CoPublisherTemplateAdapter extends AbstractAdapter<CoPublishTemplateInfo> {
	protected BaseFragment fragment;

	public CoPublisherTemplateAdapter(Context context, BaseFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<CoPublishTemplateInfo>();
	}

	@Override
	public void addItem(List<CoPublishTemplateInfo> list) {
		items.addAll(list);
	}

	@Override
	public void addItem(CoPublishTemplateInfo item) {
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
		// A new row view is made only when none is recycled; bindView runs every time, so a reused
		// view always shows the current item.
		if (convertView == null) {
			convertView = CoPublishTemplateRowAdapter.createView(parent);
		}
		CoPublishTemplateRowAdapter.bindView(position, convertView, items.get(position), fragment);
		return convertView;
	}
}
