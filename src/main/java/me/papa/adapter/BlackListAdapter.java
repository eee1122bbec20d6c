/*
 * Reuses FollowListAdapter unchanged, passing context and fragment through.
 */
package me.papa.adapter;

import android.content.Context;

import me.papa.fragment.BaseListFragment;

public class BlackListAdapter extends FollowListAdapter {


	public BlackListAdapter(Context context, BaseListFragment frgament) {
		super(context, frgament);
	}
}
