/*
 * Lays out feed entries as a grid with one list entry per row. A flat items list keeps every feed
 * added through addItem(List), while rows holds the grouped entries the list actually shows. New
 * batches first fill a one-item last row and are then grouped by GridFeedRowAdapter.buildRows.
 * getView goes through the overridable createView and bindView hooks, so subclasses can change the
 * row view while reusing the row bookkeeping.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GridFeedRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.utils.CollectionUtils;

public class GridFeedAdapter extends AbstractAdapter<FeedInfo> {
    protected List<List<FeedInfo>> rows;
    protected BaseListFragment fragment;
    /**
     * Passed to the row binder; it stays false unless the three-argument constructor sets it.
     */
    private boolean compact;

    public GridFeedAdapter(Context context, BaseListFragment fragment) {
        rows = new ArrayList<List<FeedInfo>>();
        items = new ArrayList<FeedInfo>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public GridFeedAdapter(Context context, BaseListFragment fragment, boolean compact) {
        rows = new ArrayList<List<FeedInfo>>();
        items = new ArrayList<FeedInfo>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        this.compact = compact;
    }

    /**
     * Hook that getView calls only when there is no recycled view.
     */
    protected View createView(int position, ViewGroup parent) {
        return GridFeedRowAdapter.createView(parent);
    }

    protected void bindView(int position, View convertView) {
        // Binds the whole row at this position, not a single feed.
        GridFeedRowAdapter.bindView(position, fragment, convertView, rows.get(position), compact);
    }

    @Override
    public void addItem(int index, FeedInfo info) {
        // Inserts a row holding just this feed at the given row index; only rows changes here.
        List<FeedInfo> rowItems = new ArrayList<FeedInfo>(1);
        rowItems.add(info);
        rows.add(index, rowItems);
    }

    @Override
    public void addItem(List<FeedInfo> list) {
        if (!CollectionUtils.isEmpty(list)) {
            List<FeedInfo> lastRowList = null;
            // A last row is only considered when both lists already hold something.
            if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)) {
                lastRowList = rows.get(rows.size() - 1);
            }
            // Every new feed enters items before the first one may be moved into the last row.
            items.addAll(list);
            // Fill a half-empty last row with the first new item
            if (!CollectionUtils.isEmpty(lastRowList) && lastRowList.size() < 2) {
                lastRowList.add(list.get(0));
                // This removes the entry from the caller's list, so the list passed in is one
                // shorter after the call.
                list.remove(0);
            }
            final List<List<FeedInfo>> tmpRows = GridFeedRowAdapter.buildRows(list);

            if (!CollectionUtils.isEmpty(tmpRows)) {
                rows.addAll(tmpRows);
            }
        }
    }

    @Override
    public void addItem(FeedInfo info) {
    }

    /**
     * Pairs feeds into rows of two. For [a, b, c] the counter i reaches 2 after b, so c closes [a,
     * b], resets i and starts [c], giving [[a, b], [c]]. A null or empty list gives null.
     */
    public List<List<FeedInfo>> buildRows(List<FeedInfo> list) {
        if (!CollectionUtils.isEmpty(list)) {
            List<List<FeedInfo>> tmpRows = new ArrayList<List<FeedInfo>>();
            List<FeedInfo> tmpRowList = null;

            int i = 0;
            for (FeedInfo feedInfo : list) {
                if (tmpRowList == null || ((i % 2) == 0)) {
                    if (tmpRowList != null) {
                        tmpRows.add(tmpRowList);
                        i = 0;
                    }

                    tmpRowList = new ArrayList<FeedInfo>();
                }
                tmpRowList.add(feedInfo);
                i++;
            }
            tmpRows.add(tmpRowList);
            return tmpRows;
        }
        return null;
    }

    @Override
    public void clearItem() {
        items.clear();
        rows.clear();
    }

    @Override
    public int getCount() {
        return getRowCount();
    }

    public String getFirstFeedId() {
        // Reads the first feed of the first row, so the result is null when there are no rows or
        // the first row is empty.
        if (!CollectionUtils.isEmpty(rows) && !CollectionUtils.isEmpty(rows.get(0))) {
            FeedInfo feedInfo = rows.get(0).get(0);
            if (feedInfo != null)
                return feedInfo.getId();
        }
        return null;
    }

    @Override
    public List<FeedInfo> getItem(int position) {
        // Hands back the row list itself, or null outside the row range.
        return (position >= 0 && position < getRowCount()) ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = createView(position, viewGroup);
        }

        bindView(position, convertView);

        return convertView;
    }

    @Override
    public Object removeItem(int index) {
        // Removes one row by index and returns it; throws when the index is out of range.
        return rows.remove(index);
    }

}
