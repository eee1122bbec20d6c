/*
 * Flat list of PostInfo for one album's posts. getView passes each element to FeedStore and binds
 * the post it returns through AlbumDetailRowAdapter. updateRemovedItem drops the post whose id
 * matches Variables.getNeedRemovedPostId and refreshes the list.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.Variables;
import me.papa.adapter.row.AlbumDetailRowAdapter;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.model.PostInfo;
import me.papa.store.FeedStore;
import me.papa.utils.StringUtils;

/**
 * 专辑列表Adapter
 */
public class AlbumDetailAdapter extends AbstractAdapter<PostInfo> {

	private AlbumDetailFragment fragment;

	public AlbumDetailAdapter(Context context, AlbumDetailFragment fragment) {

		this.items = new ArrayList<PostInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public void addItem(List<PostInfo> list) {
		items.addAll(list);
	}

	@Override
	public void addItem(PostInfo info) {
		items.add(info);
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public PostInfo removeItem(int position) {

		return items.remove(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = AlbumDetailRowAdapter.createView(parent);
		}

		// Binds the post that FeedStore returns for this PostInfo, rather than the list element
		// itself.
		AlbumDetailRowAdapter.bindView(fragment, FeedStore.getInstance()
				.get(getItem(position)).getPost(), position, convertView);

		return convertView;
	}

	/**
	 * 更新删除的item
	 * 
	 * @return
	 */
	public PostInfo updateRemovedItem() {

		PostInfo postInfo = null;

		// An empty list returns null without reading the pending id.
		if (isEmpty()) {
			return postInfo;
		}

		// Only the first post whose id equals the pending id is taken. The list is notified only
		// when something was removed, and null means no match.
		for (PostInfo info : items) {

			if (StringUtils.equals(info.getId(),
					Variables.getNeedRemovedPostId())) {
				postInfo = info;
				break;
			}
		}

		if (postInfo != null) {
			items.remove(postInfo);
			notifyDataSetChanged();
		}

		return postInfo;
	}
}
