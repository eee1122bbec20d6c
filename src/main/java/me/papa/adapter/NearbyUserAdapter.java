/*
 * Shows nearby users from the inherited items list, which the constructor creates empty. getView
 * inflates a row only when no recycled view is passed, then always rebinds it through
 * bindItemView. Both steps go through NearbyUserRowAdapter, which receives the fragment and the
 * position. The two protected hooks let subclasses change how rows are built or filled without
 * rewriting getView.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.NearbyUserRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.NearbyUserInfo;

public class NearbyUserAdapter extends AbstractAdapter<NearbyUserInfo> {

    protected BaseListFragment fragment;

    public NearbyUserAdapter(Context context, BaseListFragment fragment) {
        this.items = new ArrayList<NearbyUserInfo>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    /**
     * Ignores position here; it is passed so that overrides can pick a layout per row.
     */
    protected View createItemView(final int position, ViewGroup parent) {
        return NearbyUserRowAdapter.createView(parent);
    }

    protected void bindItemView(final int position, View rowView) {
        NearbyUserRowAdapter.bindView(position, fragment, rowView, items.get(position));
    }

    @Override
    public void addItem(List<NearbyUserInfo> item) {
        items.addAll(item);
    }

    @Override
    public void addItem(NearbyUserInfo item) {
        items.add(item);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public NearbyUserInfo getItem(int position) {
        // A position at or past getCount() gives null instead of throwing; for example, with 3
        // users, position 3 returns null. A negative position still reaches items.get.
        return position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Get our view for this index in the adapter's list of nearby users
        View rowView = view;

        if (rowView == null) {
            // If creating a new row, create a new row view
            rowView = createItemView(position, parent);
        }

        bindItemView(position, rowView);

        return rowView;
    }

    @Override
    public Object removeItem(int position) {
        // Returns the removed user; every later user moves up one position, and so do their
        // position-based ids.
        return items.remove(position);
    }
}
