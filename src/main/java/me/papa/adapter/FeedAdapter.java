/*
 * Backs a feed list in which each list row shows one or two feeds, with pending posts drawn as
 * extra rows above them. Feeds are kept twice: flat in items and grouped into rows. addItem
 * appends to both, and can join a new feed to the last row when that row has room. List positions
 * count the pending posts first, then the rows. viewMode is read both when grouping and when
 * binding, so changing it later leaves existing rows grouped for the old mode.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import me.papa.adapter.row.FeedRowAdapter;
import me.papa.adapter.row.GridFeedRowAdapter;
import me.papa.adapter.row.PendingPostRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.FeedInfo.FeedType;
import me.papa.pendingpost.PendingPost;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.listener.AudioPlayClickListener;
import me.papa.listener.LikeLinkClickListener;
import me.papa.listener.UserLinkClickListener;

/**
 * 动态列表
 * 
 */
public class FeedAdapter extends AbstractAdapter {

    /**
     * Each entry is a List of one or two FeedInfo that make up one list row.
     */
    protected List rows = new ArrayList();

    /**
     * 界面模式
     */
    protected ViewMode viewMode;
    protected BaseListFragment fragment;

    /**
     * Posts still being published. They are shown as rows above the feed rows.
     */
    protected List pendingPosts = new ArrayList();

    public FeedAdapter(Context context, BaseListFragment fragment) {
        items = new ArrayList();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    /**
     * Any mode other than GRID, including a null viewMode, gets the standard feed row.
     */
    protected final View createRowView(ViewGroup parent) {
        return viewMode == ViewMode.GRID ? GridFeedRowAdapter.createView(parent)
                : FeedRowAdapter.createFeedRow(parent);
    }
    
	@Override
	public final void addItem(Object obj) {
	}

	@Override
	public final void addItem(List list) {
		List row = null;
		
		if(CollectionUtils.isEmpty(list)){
			return;
		}
		
		boolean firstFeedIsLikeFeed = StringUtils.equalsIgnoreCase(((FeedInfo)list.get(0)).getType(),FeedInfo.FeedType.FeedTypeLikes.getValue());
		
		List localRow = null;
		boolean lastBeLiked = false;
		// Read before items.addAll so the last item is the last feed already shown, not a new one.
		// localRow is the live last row, so adding to it changes that row in place.
		if(!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)){
			lastBeLiked = StringUtils.equalsIgnoreCase(((FeedInfo)items.get(items.size() - 1)).getType(),FeedInfo.FeedType.FeedTypeLikes.getValue());
			localRow = (List)rows.get(rows.size() - 1);
		}

		//添加到列表中
		items.addAll(list);
		
		//处理成行的形式
		if(viewMode == ViewMode.GRID){
			
			// In grid mode a one-feed last row always takes the first new feed. That feed is then
			// removed from the passed list, which changes the caller's list, while items already
			// holds it.
			if(!CollectionUtils.isEmpty(localRow)){
				if(localRow.size() < 2){
					localRow.add(list.get(0));
					list.remove(0);
				}
			}
			
			row = GridFeedRowAdapter.toRows(list);
		}else{
			if(!CollectionUtils.isEmpty(localRow)){
				// In list mode the last row is topped up only when the last shown feed and the
				// first new feed are both likes feeds.
				if(localRow.size() < 2 && lastBeLiked && firstFeedIsLikeFeed){
					localRow.add(list.get(0));
					list.remove(0);
				}
			}
			
			
			if(!CollectionUtils.isEmpty(list)){
				row = new ArrayList();
				
				int index = 0;
				List temp = null;
				for(Iterator iterator = list.iterator(); iterator.hasNext();){
					FeedInfo feedInfo = (FeedInfo) iterator.next();

					// currentBeLiked is true when this feed is not a likes feed; tempBeLiked
					// applies the same test to the first feed of the row being built.
					boolean currentBeLiked = StringUtils.equalsIgnoreCase(feedInfo.getType(), FeedInfo.FeedType.FeedTypeLikes.getValue())?false:true;
					boolean tempBeLiked = StringUtils.equalsIgnoreCase(CollectionUtils.isEmpty(temp)?null:((FeedInfo)temp.get(0)).getType(), FeedInfo.FeedType.FeedTypeLikes.getValue())?false:true;
					
					//不同内容或者是一行满
					if(temp == null || currentBeLiked || index % 2 == 0){
						if(temp != null){
							row.add(temp);
							index = 0;
						}
						temp = new ArrayList();
					}
					
					if(temp.size() != 0){
						//当前是喜欢的动态而上一行不是，那么中断
						if(!currentBeLiked && tempBeLiked){
							row.add(temp);
							temp = new ArrayList();
							index = 0;
						}
					}
					
					temp.add(feedInfo);
					index++;
				}
				
				// Closes the row still being built, since the loop only adds a row when the next
				// one starts.
				row.add(temp);
			}
		}
		
		if(!CollectionUtils.isEmpty(row)){
			rows.addAll(row);
		}
	}
	
	/**
	 * Adds a one-feed row at the top of rows without adding the feed to items.
	 */
	public final void prependFeed(FeedInfo feed){
		List feeds = new ArrayList(1);
		feeds.add(feed);
		rows.add(0, feeds);
	}

	@Override
	public final void clearItem() {
		items.clear();
		rows.clear();
	}

	/**
	 * Replaces the pending posts shown above the feed.
	 */
	public void setPendingPost(List pendingPosts) {
		// A null argument becomes an empty list so getCount, getItem and getView can read its
		// size.
		this.pendingPosts = pendingPosts == null ? new ArrayList() : pendingPosts;
	}

	public final void addFeeds(List feeds) {
		addItem(feeds);
	}

	@Override
	public int getCount() {
		// The count is the number of rows, not the number of feeds, plus one row per pending post.
		return pendingPosts.size() + getRowCount();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Pending post rows are type 1 and feed rows type 0, so recycled views only go to rows of
		// the same kind.
		return position < pendingPosts.size() ? 1 : 0;
	}
	
	public String getFirstFeedId(){
		
		// Reads the first feed of the first row, which after prependFeed is the prepended feed.
		// Returns null when there are no rows.
		if(!CollectionUtils.isEmpty(rows) && !CollectionUtils.isEmpty((Collection) rows.get(0))){
			FeedInfo feed = (FeedInfo) ((List)rows.get(0)).get(0);
			if(feed != null){
				return feed.getId();
			}
		}
		
		return null;
	}

	@Override
	public Object getItem(int position) {
		if (position < pendingPosts.size()) {
			return position < 0 ? null : pendingPosts.get(position);
		}
		// Positions past the pending posts are shifted down by their count to index rows, so with
		// 2 pending posts position 5 is row 3. Anything out of range gives null.
		position -= pendingPosts.size();
		if(position < 0 || position >= getRowCount()){
			return null;
		}
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getRowCount(){
		return rows.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < pendingPosts.size()) {
			View v = convertView != null ? convertView : PendingPostRowAdapter.createView(parent);
			PendingPostRowAdapter.bindView(v, (PendingPost) pendingPosts.get(position), fragment, false);
			return v;
		}
		// Feed rows come after the pending posts, so the position is shifted before the row is
		// bound.
		position -= pendingPosts.size();
		View v;
		// 优化ListView
		if (convertView != null) {
			v = convertView;
		} else {
			v = createRowView(parent);
		}
		bindRow(position, v);
		return v;
	}
	
	/**
	 * 根据界面模式{@link ViewMode}来绑定对应界面
	 * 
	 * @param position
	 *            第{@code position}行
	 * @param row
	 *            显示的行
	 */
	protected final void bindRow(int position, View row) {
		if (viewMode == ViewMode.GRID) {
			// Grid模式
			GridFeedRowAdapter.bindView(fragment, row, (List) rows.get(position));
		} else {
			// 标准模式
			FeedRowAdapter.bindFeedRow(position, fragment, row,
					(List) rows.get(position));
		}
	}
	
	/**
	 * 设置界面模式
	 * 
	 * @param viewMode
	 */
	public void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
	}


	@Override
	public final Object removeItem(int position) {
		// Removes one row only; the feeds in it stay in items.
		return rows.remove(position);
	}
	
	/**
	 * Needs at least one item. items and rows are reset to a single row holding the first feed.
	 */
	public final void keepFirstOnly(){
		FeedInfo feed = (FeedInfo) items.get(0);
		items.clear();
		rows.clear();
		
		items.add(feed);
		List feeds = new ArrayList(2);
		feeds.add(feed);
		rows.add(feeds);
	}
	
	
	
	/**
	 * 动态列表的显示模式
	 */
	public enum ViewMode {

		/**
		 * 标准模式
		 */
		FEED_NORMAL,

		/**
		 * 窄屏模式
		 */
		FEED_NARROW,

		/**
		 * Grid模式
		 */
		GRID
	}

	public interface ListenerDelegate
	{

		public abstract AudioPlayClickListener getAudioPlayClickListener();

		public abstract LikeLinkClickListener getLikeLinkClickListener();

		public abstract UserLinkClickListener getUserLinkClickListener();

	}
}
