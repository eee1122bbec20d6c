/*
 * Backs a list of hot channel posts. It keeps PostInfo entries in the inherited items list, and
 * ChannelHotRowAdapter builds and fills each row. The row is filled from the post that FeedStore
 * returns for the entry, not from the entry itself. updateRemovedItem drops the entry whose id
 * matches the globally recorded removed-post id.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.Variables;
import me.papa.adapter.row.ChannelHotRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.PostInfo;
import me.papa.store.FeedStore;
import me.papa.utils.StringUtils;

public class ChannelHotAdapter extends AbstractAdapter<PostInfo> {

	private BaseListFragment fragment;

	public ChannelHotAdapter(Context context, BaseListFragment fragment) {
		items = new ArrayList<PostInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public void addItem(PostInfo item) {
		items.add(item);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public PostInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ChannelHotRowAdapter.createView(parent);
		}

		// The stored PostInfo serves as a lookup into FeedStore, so the row shows whatever post
		// FeedStore currently holds for it.
		ChannelHotRowAdapter.bindView(fragment,
				FeedStore.getInstance().get(getItem(position)).getPost(),
				position, convertView);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public PostInfo removeItem(int position) {
		return items.remove(position);
	}

	@Override
	public void addItem(List<PostInfo> items) {
		this.items.addAll(items);
	}

	/**
	 * Only the first entry whose id matches Variables.getNeedRemovedPostId() is removed, and the
	 * list refreshes only when something was removed. Returns null when the list is empty or
	 * nothing matched.
	 */
	public PostInfo updateRemovedItem() {
		PostInfo postInfo = null;
		if (!isEmpty()) {
			for (PostInfo tmp : items) {
				if (StringUtils.equals(tmp.getId(),
						Variables.getNeedRemovedPostId())) {
					postInfo = tmp;
					break;
				}
			}
			if (postInfo != null) {
				items.remove(postInfo);
				notifyDataSetChanged();
			}
		}
		return postInfo;
	}
}
