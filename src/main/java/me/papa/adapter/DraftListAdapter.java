/*
 * Keeps the user's pending posts in one list, and each getView binds the draft at that position
 * into a DraftRowAdapter row. The draft fragment is passed to every row bind, together with the
 * position.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.DraftRowAdapter;
import me.papa.fragment.DraftFragment;
import me.papa.pendingpost.PendingPost;

/**
 * The user's drafts, one per row.
 */
public class DraftListAdapter extends AbstractAdapter<PendingPost> {
	protected DraftFragment fragment;

	public DraftListAdapter(Context context, DraftFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<PendingPost>();
	}

	@Override
	public void addItem(List<PendingPost> list) {
		// The list is added whole. A null list throws, since ArrayList.addAll needs a collection.
		items.addAll(list);
	}

	@Override
	public void addItem(PendingPost item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public PendingPost getItem(int position) {
		return items.get(position);
	}

	@Override
	public Object removeItem(int position) {
		// Returns the removed draft. Later rows move up one position.
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row view is created only when none is recycled, then rebound on every call.
			convertView = DraftRowAdapter.createView(parent);
		}
		DraftRowAdapter.bindView(fragment, convertView, items.get(position), position);
		return convertView;
	}
}
