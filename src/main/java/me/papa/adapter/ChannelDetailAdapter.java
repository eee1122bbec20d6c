/*
 * Keeps two parallel lists, the FeedInfo items and a one-item RowInfo per item, so position i in
 * one always matches position i in the other. getView draws each row by passing the item at that
 * position and the channel tag to TimelinePostRowAdapter.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.TimelinePostRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.RowInfo;
import me.papa.utils.CollectionUtils;

/**
 * A channel's posts, one per row, each drawn as a timeline post of the channel named by tag.
 */
public class ChannelDetailAdapter extends AbstractRowAdapter<FeedInfo> {

	private BaseListFragment fragment;

	private String tag;

	public ChannelDetailAdapter(Context context, BaseListFragment fragment, String tag) {
		items = new ArrayList<FeedInfo>();
		rows = new ArrayList<RowInfo<FeedInfo>>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.tag = tag;
	}

	@Override
	public void addItem(List<FeedInfo> list) {
		// A null or empty list adds nothing.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		for (FeedInfo feed : list) {
			addItem(feed);
		}
	}

	/**
	 * Appends to both lists, one RowInfo per item, which keeps items and rows the same length.
	 */
	@Override
	public void addItem(FeedInfo item) {
		items.add(item);
		RowInfo<FeedInfo> row = new RowInfo<FeedInfo>(1);
		row.add(item);
		rows.add(row);
	}

	@Override
	public void clearItem() {
		items.clear();
		rows.clear();
	}

	/**
	 * Returns the RowInfo wrapper; getListItem returns the FeedInfo at the same position.
	 */
	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public FeedInfo getListItem(int position) {
		return items.get(position);
	}

	/**
	 * Removes from both lists so the indexes stay aligned, and returns the removed FeedInfo.
	 */
	@Override
	public Object removeItem(int position) {
		rows.remove(position);
		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = TimelinePostRowAdapter.createView(parent);
		}
		TimelinePostRowAdapter.bindView(convertView, context, fragment, position, items.get(position), tag);
		return convertView;
	}
}
