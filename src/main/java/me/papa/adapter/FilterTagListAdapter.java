/*
 * Shows a filtered subset of tags. getList holds the full list, while tags holds the matches that
 * count, item lookup and row binding all read. Each filter pass keeps the tags whose name contains
 * the typed text and swaps the result in as tags.
 */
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
	 * Starts empty, so no rows show until a filter result is published.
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
		// A new filter object is returned on every call.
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

	/**
	 * Shows the tags of the full list whose name contains the typed text, ignoring case.
	 */
	private static class TagFilter extends Filter {
		private final FilterTagListAdapter adapter;

		TagFilter(FilterTagListAdapter adapter, byte unused) {
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<TagInfo> matched = new ArrayList<TagInfo>();
			// A null text becomes an empty key, and every non-null tag contains the empty string,
			// so all tags match. Otherwise matching ignores case: mu matches Music.
			String key = constraint == null ? "" : constraint.toString().toLowerCase();
			for (Object obj : adapter.getList()) {
				TagInfo info = (TagInfo) obj;
				if (info != null && info.getTag() != null && info.getTag().toLowerCase().contains(key)) {
					matched.add(info);
				}
			}
			results.values = matched;
			results.count = matched.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the list reference; the full list returned by getList is left unchanged.
			adapter.tags = results.values == null ? new ArrayList() : (List) results.values;
			if (results.count > 0) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}
	}
}
