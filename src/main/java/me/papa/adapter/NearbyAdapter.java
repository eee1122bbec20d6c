/*
 * Passes counts, items, ids, views and refreshes on to one inner adapter chosen through
 * setAdapter, and reports the current ViewType value as the type of every row. Adds reach the
 * inner adapter only when the item class matches the current type: FeedInfo for TYPE_GRID and
 * NearbyUserInfo for TYPE_USER. Any other item is dropped silently. Since adapter starts null,
 * setAdapter must run before any forwarding call. Subclasses report their kind through
 * getFragmentAdapterType.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.model.FeedInfo;
import me.papa.model.NearbyUserInfo;
import me.papa.utils.CollectionUtils;

public abstract class NearbyAdapter extends AbstractAdapter {

    public enum ViewType {
        TYPE_GRID(0), TYPE_USER(1);

        private int value;

        ViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract ViewType getFragmentAdapterType();

    private AbstractAdapter adapter; // 產生Row Layout的物件

    /**
     * TYPE_GRID until setAdapter changes it; it decides both which adds are accepted and the type
     * reported for each row.
     */
    private ViewType viewType = ViewType.TYPE_GRID; // 目前Row Layout的類型

    @Override
    public void addItem(Object item) {
        if (viewType == ViewType.TYPE_GRID && item instanceof FeedInfo) {
            adapter.addItem(item);
        } else if (viewType == ViewType.TYPE_USER && item instanceof NearbyUserInfo) {
            adapter.addItem(item);
        }
    }

    @Override
    public void addItem(List items) {
        if (!CollectionUtils.isEmpty(items)) {
            Object item = items.get(0);

            // Only the first element is checked, then the whole list is passed on. An empty or
            // null list is ignored.
            if (viewType == ViewType.TYPE_GRID && item instanceof FeedInfo) {
                adapter.addItem(items);
            } else if (viewType == ViewType.TYPE_USER && item instanceof NearbyUserInfo) {
                adapter.addItem(items);
            }
        }
    }

    @Override
    public void clearItem() {
        adapter.clearItem();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(final int position) {
        // All rows share one type, which is the current mode's value: 0 for grid, 1 for user.
        return viewType.getValue();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return adapter.getView(position, view, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list view keep recycled grid rows apart from user rows after the mode
        // switches.
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes observers of this wrapper and then of the inner adapter, so both see the
        // change.
        super.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * The mode and the adapter are set together so the add checks match the adapter that receives
     * the items.
     */
    public void setAdapter(AbstractAdapter adapter, final ViewType viewType) {
        this.viewType = viewType;
        this.adapter = adapter;
    }
}
