/*
 * Backs the comment list of a feed detail screen with a plain list of CommentInfo.
 * CommentRowAdapter makes each row and fills it, using the fragment passed in. None of the
 * mutators notify the list view, so callers must refresh it after changing items.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CommentRowAdapter;
import me.papa.fragment.FeedDetailFragment;
import me.papa.model.CommentInfo;

/**
 * 评论列表
 */
public class CommentListAdapter extends AbstractAdapter {

	protected FeedDetailFragment fragment;
	
	public CommentListAdapter(Context context, FeedDetailFragment fragment){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		if (items == null) {
			items = new ArrayList();
		}
	}

	@Override
	public final void addItem(List info) {
		items.addAll(info);
	}
	
	/**
	 * Positions at or past the end are ignored, and the flag is set on the stored CommentInfo
	 * itself.
	 */
	public final void setItemAtState(int position, boolean isFollow){
		if(position < getCount()){
			((CommentInfo)items.get(position)).setAtOrNot(isFollow);
		}
	}

	@Override
	public final void addItem(Object obj) {
		CommentInfo v = (CommentInfo) obj;
		items.add(v);
	}
	
	/**
	 * Inserts at the top, so every other comment moves down one position.
	 */
	public final void addFirst(CommentInfo v){
		items.add(0, v);
	}

	@Override
	public final void clearItem() {
		items.clear();
	}

	@Override
	public final Object removeItem(int position) {
		// Returns null instead of throwing for a position at or past the end; getComment and
		// getItem follow the same rule.
		if(position < getCount()){
			return items.remove(position);
		}
		return null;
	}
	
	public final CommentInfo getComment(int position) {
		if(position < getCount()) {
			return (CommentInfo) items.get(position);
		}else {
			return null;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public List getList() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 优化ListView
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = CommentRowAdapter.createView(parent);
		}
		CommentRowAdapter.bindView(position, fragment, v, (CommentInfo) items.get(position));
		return v;
	}

}
