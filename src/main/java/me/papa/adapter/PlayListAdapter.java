/*
 * Lists the posts of the play queue, reading them from PlayListController at construction and
 * again on every notifyDataSetChanged. When that list is empty at construction, the post currently
 * playing is added so the screen is not blank. Each row is built by PlaylistRowAdapter with the
 * fragment, which uses it to return the chosen position.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.fragment.PlayListFragment;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;

public class PlayListAdapter extends AbstractAdapter<PostInfo> {
	private PlayListFragment fragment;

	public PlayListAdapter(Context context, PlayListFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		items = PlayListController.getInstance().getPlayList();

		// The add goes into the list obtained from the controller.
		if (items.isEmpty()) {
			// 播放列表为空加载当前正在播放的
			PostInfo post = MediaController.getInstance().getCurrentPlayPost();
			if (post != null) {
				items.add(post);
			}
		}
	}

	@Override
	public void addItem(List<PostInfo> objects) {
		if (!CollectionUtils.isEmpty(objects)) {
			items.addAll(objects);
		}
	}

	@Override
	public void addItem(PostInfo object) {
		if (object != null) {
			items.add(object);
		}
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PostInfo getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = PlaylistRowAdapter.createView(viewGroup);
		}
		PlaylistRowAdapter.bindView(fragment, items.get(position), position, view);
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Re-reads the list before refreshing, so the adapter shows whatever list the controller
		// returns at that moment.
		items = PlayListController.getInstance().getPlayList();
		super.notifyDataSetChanged();
	}
}
