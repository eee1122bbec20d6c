/*
 * Shows follow entries narrowed by a typed name, with the first row drawn as a search tip. The
 * full list comes from setTotalList. The filter builds a result whose first entry is a tip
 * carrying the typed text, followed by the matching entries, and refills the adapter's items with
 * it. Position 0 always uses the tip row and later positions the follow row.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FollowRowAdapter;
import me.papa.adapter.row.SearchTipRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;
import android.text.TextUtils;

public class FilterFollowListAdapter extends FollowListAdapter implements Filterable{
	private FollowFilter filter;
	/**
	 * The full list the filter searches; it is the very list object passed to setTotalList.
	 */
	List totalList;
	
	public void setTotalList(List totalList) {
		this.totalList = totalList;
	}

	public FilterFollowListAdapter(Context context, BaseFragment f){
    	super(context, f);
    	if(totalList == null){
    		totalList = new ArrayList();
    	}
    }
    
	@Override
	public Filter getFilter() {
		// Created on first use and reused on every later call.
		if(filter == null){
			filter = new FollowFilter(this, (byte) 0);
		}
		return filter;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == 0){
			return 0;
		}else{
			return 1;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		if(convertView != null){
			v = convertView;
		}else{
			
			// Views are made per type, and the two view types keep a recycled row of one kind from
			// being bound as the other.
			if(getItemViewType(position) == 0){
				v = SearchTipRowAdapter.createView(parent);
			}else{
				v = FollowRowAdapter.createView(parent);
			}
		}
		
		if(getItemViewType(position) == 0){
			SearchTipRowAdapter.bindView(v, (FollowInfo)items.get(position));
		}else{
			FollowRowAdapter.bindView(v, (FollowInfo)items.get(position), fragment);
		}
		
		return v;
	}

	/**
	 * Matches the names in totalList that contain the typed text, ignoring case. The first result
	 * is a tip entry carrying the text as its key, for the search row at position 0.
	 */
	private static class FollowFilter extends Filter {
		private final FilterFollowListAdapter adapter;

		FollowFilter(FilterFollowListAdapter adapter, byte unused) {
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<FollowInfo> matched = new ArrayList<FollowInfo>();
			// An empty or null text yields no entries at all, not even the tip, so the list is
			// cleared.
			if (!TextUtils.isEmpty(constraint)) {
				String key = constraint.toString();
				FollowInfo tip = new FollowInfo();
				tip.setKey(key);
				matched.add(tip);
				// Matching ignores case: typing an matches the names Anna and Dan, giving three
				// entries counting the tip.
				String lowerKey = key.toLowerCase();
				for (Object obj : adapter.totalList) {
					FollowInfo info = (FollowInfo) obj;
					if (info != null && info.getUser() != null && info.getUser().getName() != null
							&& info.getUser().getName().toLowerCase().contains(lowerKey)) {
						matched.add(info);
					}
				}
			}
			results.values = matched;
			results.count = matched.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The adapter's items list is cleared and refilled in place rather than replaced.
			adapter.items.clear();
			if (results.values != null) {
				adapter.items.addAll((List) results.values);
			}
			// A nonempty text always yields at least the tip entry, so only an empty text reaches
			// notifyDataSetInvalidated.
			if (results.count > 0) {
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetInvalidated();
			}
		}
	}
}
