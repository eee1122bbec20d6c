package me.papa.adapter.row;

import android.view.View;
import android.view.ViewGroup;

import me.papa.fragment.BaseListFragment;
import me.papa.model.PostInfo;
import me.papa.store.FeedStore;

/**
 * Row of a channel's hot post: picture, caption, time and counts, drawn like a profile post row.
 * A tap opens the post.
 */
public class ChannelHotRowAdapter extends BaseRowAdapter {

	public static View createView(ViewGroup parent) {
		return ProfileResourceUserRowAdapter.createView(parent);
	}

	/**
	 * A null post leaves the row as it was.
	 */
	public static void bindView(BaseListFragment fragment, PostInfo post, int position, View view) {
		if (post == null) {
			return;
		}
		ProfileResourceUserRowAdapter.bindView(view, view.getContext(), fragment, position,
				FeedStore.getInstance().get(post));
	}
}
