/*
 * Lists follow entries held by FollowListAdapter. Each row is made with FollowRowAdapter, and
 * recycled rows are rebound to the entry at the given position.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import me.papa.adapter.row.FollowRowAdapter;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;

/**
 * Keeps FollowListAdapter's items and fragment. Only row creation and binding come from
 * FollowRowAdapter.
 */
public class FavorlistAdapter extends FollowListAdapter {

	public FavorlistAdapter(Context context, BaseFragment f){
    	super(context, f);
    }
	
	/**
	 * Every row uses one layout, so any recycled view can be rebound as is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		
		if(convertView != null){
			v = convertView;
		}else{
			v = FollowRowAdapter.createView(parent);
		}
		FollowRowAdapter.bindView(v, (FollowInfo)items.get(position), fragment);
		return v;
	}

}
