/*
 * Holds a post's comments in one list, and each getView binds the comment at that position into a
 * FeedCommentRowAdapter row with the detail fragment. Comments can be inserted at a given index as
 * well as appended.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.FeedCommentRowAdapter;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.model.CommentInfo;

/**
 * Comments under a post, one per row.
 */
public class FeedCommentAdapter extends AbstractAdapter<CommentInfo> {
	protected FeedDetailFragment fragment;

	public FeedCommentAdapter(Context context, FeedDetailFragment fragment) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		items = new ArrayList<CommentInfo>();
	}

	@Override
	public void addItem(List<CommentInfo> list) {
		// Appends after the existing comments. A null list throws.
		items.addAll(list);
	}

	@Override
	public void addItem(CommentInfo item) {
		items.add(item);
	}

	@Override
	public void addItem(int position, CommentInfo item) {
		// Inserts at index and shifts later comments down. The index must lie in 0..size, or
		// ArrayList throws.
		items.add(position, item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public CommentInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public Object removeItem(int position) {
		// Returns the removed comment. Later comments move up one position.
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Created only when nothing is recycled. It is rebound on every call.
			convertView = FeedCommentRowAdapter.createView(parent);
		}
		FeedCommentRowAdapter.bindView(position, fragment, convertView, items.get(position));
		return convertView;
	}
}
