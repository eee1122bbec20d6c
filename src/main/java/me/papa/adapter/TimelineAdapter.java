/*
 * Builds the timeline rows from two stores: pendingPostList, whose entries are wrapped into
 * TYPE_PENDING holders on each getItem call, and items, which holds feed rows and card rows. Every
 * change to items through the feed methods ends with placeFeedCards, which strips all card rows
 * and reinserts the cards from feedCards. Adapter positions below the pending count map into
 * pendingPostList; all others are shifted down by that count into items. fakeItem is matched by
 * reference when looking for its row and by id against feeds from the server. getView picks the
 * row adapter from the holder's type, both to create and to bind.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.adapter.row.FeedCardRowAdapter;
import me.papa.adapter.row.PendingPostRowAdapter;
import me.papa.adapter.row.TimelineLikeRowAdapter;
import me.papa.adapter.row.TimelinePostRowAdapter;
import me.papa.enumeration.FeedType;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedCardInfo;
import me.papa.model.FeedInfo;
import me.papa.model.ModeHolder;
import me.papa.pendingpost.PendingPost;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

/**
 * 时间线列表
 *
 * Every row of the list is a ModeHolder in items: posts and likes feeds in the order they came,
 * feed cards at the index each card names. A post published on this device shows as a fake item
 * at the top until the server's list holds it. Pending posts, when handed in, come before all of
 * these.
 */
public class TimelineAdapter extends AbstractAdapter<ModeHolder> {

    /**
     * Values run 0 to 3, and getViewTypeCount returns 4; ListView needs every type value below
     * that count.
     */
    public enum ViewType {
        TYPE_POST(0),
        TYPE_LIKES(1),
        TYPE_CARD(2),
        TYPE_PENDING(3);

        private final int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private BaseListFragment fragment;

    /**
     * Cards are held apart from items, so they can be placed again after each change and survive
     * clearItem.
     */
    private List<FeedCardInfo> feedCards = new ArrayList<FeedCardInfo>();

    /**
     * Looked up in items by reference (==), so only the very object passed to addFakeItem counts
     * as shown.
     */
    private FeedInfo fakeItem;

    /**
     * May be swapped for the caller's list, or set to null, through setPendingPostList;
     * getPendingCount treats null as zero.
     */
    private List<PendingPost> pendingPostList = new ArrayList<PendingPost>();

    private FeedAdapter.ViewMode viewMode;

    public TimelineAdapter(Context context, BaseListFragment fragment) {
        items = new ArrayList<ModeHolder>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    private int resolveViewType(FeedInfo feed) {
        // Any type other than the Likes value, a null type included, is drawn as a post row.
        return StringUtils.equals(feed.getType(), FeedType.Likes.getValue()) ? ViewType.TYPE_LIKES.getValue()
                : ViewType.TYPE_POST.getValue();
    }

    /**
     * Takes the cards out and puts each back at its index. A card whose index lies past the end
     * waits until enough feeds are there.
     */
    private void placeFeedCards() {
        // Cards are removed first so that each card's index is counted against the feed rows.
        // Cards are then inserted in feedCards order, so a later card's index also counts the
        // cards placed before it.
        Iterator<ModeHolder> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType() == ViewType.TYPE_CARD.getValue()) {
                iterator.remove();
            }
        }
        for (FeedCardInfo card : feedCards) {
            // A negative index is clamped to 0, putting that card at the top.
            int index = card.getIndex() < 0 ? 0 : card.getIndex();
            // index equal to size appends at the end. With 3 feed rows a card of index 5 is
            // skipped now and shows up once at least 5 rows are there.
            if (index <= items.size()) {
                items.add(index, new ModeHolder(ViewType.TYPE_CARD.getValue(), card));
            }
        }
    }

    private boolean isFakeShown() {
        for (ModeHolder holder : items) {
            if (fakeItem != null && holder.getObject() == fakeItem) {
                return true;
            }
        }
        return false;
    }

    public void addFeedItem(List<FeedInfo> feeds) {
        if (CollectionUtils.isEmpty(feeds)) {
            return;
        }
        for (FeedInfo feed : feeds) {
            // When the server's copy of the local post arrives, the fake row is dropped and
            // fakeItem forgotten, so the post shows only once and addFakeItem() will not bring it
            // back.
            if (fakeItem != null && feed != null && StringUtils.equals(feed.getId(), fakeItem.getId())) {
                removeFake();
                fakeItem = null;
            }
            items.add(new ModeHolder(resolveViewType(feed), feed));
        }
        // Cards are placed once after the whole batch rather than per feed.
        placeFeedCards();
    }

    public void addFeedItem(int index, FeedInfo feed) {
        // index counts rows in items, cards included, but not pending posts.
        items.add(index, new ModeHolder(resolveViewType(feed), feed));
        placeFeedCards();
    }

    /**
     * Shows a just published post at the top and keeps it, so that addFakeItem() can put it back
     * after the list was cleared.
     */
    public void addFakeItem(FeedInfo feed) {
        if (feed == null) {
            return;
        }
        // The old fake row must go before fakeItem is reassigned, since both isFakeShown and
        // removeFake compare against the current field.
        if (isFakeShown()) {
            removeFake();
        }
        fakeItem = feed;
        addFeedItem(0, feed);
    }

    public void addFakeItem() {
        // Puts the kept fake back at the top after clearItem, but only if it is not already shown.
        if (fakeItem != null && !isFakeShown()) {
            addFeedItem(0, fakeItem);
        }
    }

    public boolean hasFakeItem() {
        return fakeItem != null;
    }

    private void removeFake() {
        Iterator<ModeHolder> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getObject() == fakeItem) {
                iterator.remove();
            }
        }
    }

    /**
     * placeFeedCards and notifyDataSetChanged run even for a null or empty list.
     */
    public void addFeedCards(List<FeedCardInfo> cards) {
        if (!CollectionUtils.isEmpty(cards)) {
            feedCards.addAll(cards);
        }
        placeFeedCards();
        notifyDataSetChanged();
    }

    public void clearFeedCards() {
        feedCards.clear();
        // Only the card rows are removed; the list is not notified here.
        placeFeedCards();
    }

    @Override
    public void addItem(List<ModeHolder> list) {
        items.addAll(list);
    }

    @Override
    public void addItem(ModeHolder item) {
        items.add(item);
    }

    /**
     * Drops every row. The cards and the fake item are kept for the next feeds.
     */
    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public Object removeItem(int position) {
        ModeHolder holder = items.remove(position);
        // position indexes items directly, not the adapter position, which includes pending rows.
        // Removing the fake row forgets it.
        if (holder != null && fakeItem != null && holder.getObject() == fakeItem) {
            fakeItem = null;
        }
        return holder;
    }

    /**
     * 获取首个帖子的id
     */
    public String getFirstFeedId() {
        for (ModeHolder holder : items) {
            // Pending posts are not in items, so the first id comes from the first non-card row.
            if (holder.getType() != ViewType.TYPE_CARD.getValue()) {
                return ((FeedInfo) holder.getObject()).getId();
            }
        }
        return null;
    }

    public void setViewMode(FeedAdapter.ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public int getRowCount() {
        return getCount();
    }

    public void addFeeds(List<FeedInfo> feeds) {
        addFeedItem(feeds);
    }

    public void addFeed(FeedInfo feed) {
        addFeedItem(0, feed);
    }

    public void clearFeeds() {
        clearItem();
    }

    public List<PendingPost> getPendingPostList() {
        return pendingPostList;
    }

    public void setPendingPostList(List<PendingPost> pendingPostList) {
        this.pendingPostList = pendingPostList;
    }

    /**
     * Index into pendingPostList; nothing is notified.
     */
    public void removePendingPost(int index) {
        pendingPostList.remove(index);
    }

    public void clearPendingPosts() {
        // A fresh list is assigned, so a list handed to setPendingPostList is not emptied.
        pendingPostList = new ArrayList<PendingPost>();
    }

    private int getPendingCount() {
        return pendingPostList == null ? 0 : pendingPostList.size();
    }

    @Override
    public int getCount() {
        // For example, 2 pending posts and 5 rows in items give 7 rows.
        return getPendingCount() + items.size();
    }

    @Override
    public ModeHolder getItem(int position) {
        int pendingCount = getPendingCount();
        if (position < pendingCount) {
            return new ModeHolder(ViewType.TYPE_PENDING.getValue(), pendingPostList.get(position));
        }
        // With 2 pending posts, position 4 reads items.get(2).
        return items.get(position - pendingCount);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever rows before it are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ModeHolder holder = getItem(position);
        int type = holder.getType();
        // ListView recycles views by getItemViewType, so a recycled view is of this row's type.
        if (view == null) {
            if (type == ViewType.TYPE_LIKES.getValue()) {
                view = TimelineLikeRowAdapter.createView(viewGroup);
            } else if (type == ViewType.TYPE_CARD.getValue()) {
                view = FeedCardRowAdapter.createView(viewGroup);
            } else if (type == ViewType.TYPE_PENDING.getValue()) {
                view = PendingPostRowAdapter.createView(viewGroup);
            } else {
                view = TimelinePostRowAdapter.createView(viewGroup);
            }
        }
        // The position passed to the post and like row adapters is the adapter position, which
        // counts the pending rows.
        if (type == ViewType.TYPE_LIKES.getValue()) {
            TimelineLikeRowAdapter.bindView(view, context, fragment, position, (FeedInfo) holder.getObject());
        } else if (type == ViewType.TYPE_CARD.getValue()) {
            FeedCardRowAdapter.bindView(view, (FeedCardInfo) holder.getObject(), fragment);
        } else if (type == ViewType.TYPE_PENDING.getValue()) {
            PendingPostRowAdapter.bindView(view, (PendingPost) holder.getObject(), fragment, false);
        } else {
            TimelinePostRowAdapter.bindView(view, context, fragment, position, (FeedInfo) holder.getObject());
        }
        return view;
    }
}
