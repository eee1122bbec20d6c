/*
 * Shows a list of feed entries, one row per entry, with each row built and filled by a row helper
 * that also receives the context and the owning fragment. The constructor always starts with a
 * fresh, empty list. The mutating methods insert or remove by index, append, or clear that list,
 * and getFirstFeedId reports the id of the entry at the head of the list.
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

public class ProfileResourceUserAdapter extends AbstractAdapter<FeedInfo> {
    private BaseListFragment fragment;

    public ProfileResourceUserAdapter(Context context, BaseListFragment fragment) {
        items = new ArrayList();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public Object removeItem(int index) {
        // Returns the removed entry and shifts later entries down; an index outside 0..size-1
        // throws IndexOutOfBoundsException.
        return items.remove(index);
    }

    @Override
    public void addItem(int index, FeedInfo item) {
        // Inserts and shifts later entries up; an index equal to the size appends.
        items.add(index, item);
    }

    @Override
    public void addItem(List<FeedInfo> items) {
        this.items.addAll(items);
    }

    @Override
    public void addItem(FeedInfo item) {
        this.items.add(item);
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
     * Returns the same number as getCount.
     */
    public int getFeedCount() {
        return items.size();
    }

    public String getFirstFeedId() {
        if (!CollectionUtils.isEmpty(items)) {
            FeedInfo feed = items.get(0);
            if (feed != null) {
                return feed.getId();
            }
        }
        // Null when the list has no entries or when its first entry is null.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = ProfileResourceUserRowAdapter.createView(parent);
        }
        // Called for every position, whether the view is new or recycled, so all row content is
        // rewritten each time.
        ProfileResourceUserRowAdapter.bindView(view, context, fragment, position, items.get(position));
        return view;
    }

}
