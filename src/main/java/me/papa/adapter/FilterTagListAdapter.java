package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.TagRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.TagInfo;

public class FilterTagListAdapter extends TagListAdapter implements Filterable{
	protected BaseFragment fragment;
	/**
	 * Holds the rows on show. getCount, getItem and getView all read this list rather than the
	 * parent's data.
	 */
	List tags = new ArrayList();
	
	public FilterTagListAdapter(Context context, BaseFragment fragment){
		super(context, fragment);
	}
	
	@Override
	public int getCount() {
		return tags.size();
	}
	
	@Override
	public Filter getFilter() {
		// A new filter is made on every call instead of being kept.
		return new TagFilter(this, (byte) 0);
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		// 优化ListView
		if (convertView != null) {
			v = convertView;
		} else {
			v = TagRowAdapter.createView(parent);
		}
		TagRowAdapter.bindView(v, (TagInfo)tags.get(position));
		return v;
	}
}
