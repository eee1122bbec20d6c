/*
 * Lists a user's timeline, mixing like entries and post entries. Each FeedInfo is wrapped in a
 * ModeHolder tagged with its view type when added, so callers add feeds through addFeedItem and
 * the adapter picks the row type from the tag. getView creates and binds rows with
 * TimelineLikeRowAdapter or TimelinePostRowAdapter by that tag. hasPost is a flag stored for
 * callers and not used in this adapter's own logic.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.TimelineLikeRowAdapter;
import me.papa.adapter.row.TimelinePostRowAdapter;
import me.papa.enumeration.FeedType;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.ModeHolder;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class ProfileTimelineAdapter extends AbstractAdapter<ModeHolder> {

	private BaseListFragment fragment;

	/**
	 * Set and read only through setHasPost and hasPost.
	 */
	private boolean hasPost;

	public ProfileTimelineAdapter(Context context, BaseListFragment fragment) {
		items = new ArrayList<ModeHolder>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	/**
	 * A feed whose type string equals the Likes value becomes a like row; any other type,
	 * including an unknown one, becomes a post row.
	 */
	private int resolveViewType(FeedInfo feed) {
		return StringUtils.equals(feed.getType(), FeedType.Likes.getValue()) ? TimelineAdapter.ViewType.TYPE_LIKES.getValue() : TimelineAdapter.ViewType.TYPE_POST.getValue();
	}

	public void addFeedItem(int index, FeedInfo feed) {
		// Wraps the feed with its view type and inserts it at index, shifting later entries.
		items.add(index, new ModeHolder(resolveViewType(feed), feed));
	}

	public void addFeedItem(List<FeedInfo> objects) {
		// Wraps all feeds first, then appends them in one call, keeping their order.
		List<ModeHolder> holders = new ArrayList<ModeHolder>();
		for (FeedInfo feedInfo : objects) {
			holders.add(new ModeHolder(resolveViewType(feedInfo), feedInfo));
		}
		addItem(holders);
	}

	public void addFeedItem(FeedInfo feed) {
		addItem(new ModeHolder(resolveViewType(feed), feed));
	}

	@Override
	public void addItem(List<ModeHolder> objects) {
		items.addAll(objects);
	}

	@Override
	public void addItem(ModeHolder object) {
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

	public int getFeedCount() {
		return items.size();
	}

	/**
	 * 获取首个帖子的id
	 */
	public String getFirstFeedId() {
		// Returns null when the list is empty or the first entry does not hold a FeedInfo.
		if (!CollectionUtils.isEmpty(items)) {
			Object object = items.get(0).getObject();
			if (object instanceof FeedInfo) {
				FeedInfo info = (FeedInfo) object;
				if (info != null) {
					return ((FeedInfo) object).getId();
				}
			}
		}
		return null;
	}

	@Override
	public ModeHolder getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The type is the tag fixed when the feed was wrapped, so it does not change once added.
		return items.get(position).getType();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		int itemViewType = getItemViewType(position);
		if (view == null) {
			// Android recycles views per view type, so a reused view already matches this row's
			// type. A new view is created only when none is passed in.
			if (itemViewType == TimelineAdapter.ViewType.TYPE_LIKES.getValue()) {
				view = TimelineLikeRowAdapter.createView(viewGroup);
			} else {
				view = TimelinePostRowAdapter.createView(viewGroup);
			}
		}
		if (itemViewType == TimelineAdapter.ViewType.TYPE_LIKES.getValue()) {
			// The held object is cast back to FeedInfo, so entries added through addItem must also
			// hold a FeedInfo.
			TimelineLikeRowAdapter.bindView(view, context, fragment, position, (FeedInfo) items.get(position).getObject());
		} else {
			TimelinePostRowAdapter.bindView(view, context, fragment, position, (FeedInfo) items.get(position).getObject());
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Two recycle pools, one for likes and one for posts; the two type values must fall within
		// 0 and 1 for Android to accept them.
		return 2;
	}

	public boolean hasPost() {
		return hasPost;
	}

	@Override
	public Object removeItem(int index) {
		// Returns the removed holder, not the feed inside it.
		return items.remove(index);
	}

	public void setHasPost(boolean hasPost) {
		this.hasPost = hasPost;
	}
}
