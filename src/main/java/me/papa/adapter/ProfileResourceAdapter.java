/*
 * Lists a user's feed posts on the profile screen and binds each row through
 * ProfileResourceUserRowAdapter with the context and fragment. Posts can be added at an index,
 * appended or removed by index. getFirstFeedId gives the id of the post at the top of the list.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ProfileResourceUserRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.utils.CollectionUtils;

public class ProfileResourceAdapter extends AbstractAdapter<FeedInfo> {

	private BaseListFragment fragment;

	public ProfileResourceAdapter(Context context, BaseListFragment fragment) {
		items = new ArrayList<FeedInfo>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public void addItem(int index, FeedInfo object) {
		items.add(index, object);
	}

	@Override
	public void addItem(List<FeedInfo> objects) {
		items.addAll(objects);
	}

	@Override
	public void addItem(FeedInfo object) {
		items.add(object);
	}

	@Override
	public void clearItem() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Same count as getCount, since every entry is a post.
	 */
	public int getFeedCount() {
		return items.size();
	}

	/**
	 * 获取首个帖子的id
	 */
	public String getFirstFeedId() {
		// Returns null when the list is empty or its first entry is null.
		if (!CollectionUtils.isEmpty(items)) {
			FeedInfo info = items.get(0);
			if (info != null) {
				return info.getId();
			}
		}
		return null;
	}

	@Override
	public FeedInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = ProfileResourceUserRowAdapter.createView(viewGroup);
		}
		ProfileResourceUserRowAdapter.bindView(view, context, fragment, position, items.get(position));
		return view;
	}

	@Override
	public Object removeItem(int index) {
		// Returns the removed post; index must be within the list or the call throws.
		return items.remove(index);
	}

}
