/*
 * Wraps a SearchAdapter and forwards list operations to it, so one search list can be shown
 * through different holders. setAdapter must run first: it supplies the delegate and the
 * AdapterType this holder was given. Subclasses report their fragment's current AdapterType, and
 * adds are forwarded only while that matches, so a holder whose mode has moved on ignores new
 * rows. Reads, clearing and views always go to the delegate.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.fragment.SearchHolderFragment;
import me.papa.model.ModeHolder;

public abstract class SearchHolderAdapter extends AbstractAdapter<ModeHolder> {
    /**
     * Mode given in setAdapter; HISTORY until then.
     */
    private SearchHolderFragment.AdapterType adapterType = SearchHolderFragment.AdapterType.HISTORY;

    public SearchHolderFragment.AdapterType getAdapterType() {
        return adapterType;
    }

    /**
     * Delegate for every call; null until setAdapter runs, so any forwarding call made before that
     * throws.
     */
    private SearchAdapter searchAdapter;

    @Override
    public void addItem(List<ModeHolder> list) {
        // Adds are dropped unless the fragment's current mode equals the mode this holder was set
        // up with.
        if (this.getFragmentAdapterType() == adapterType) {
            this.searchAdapter.addItem(list);
        }
    }

    @Override
    public void addItem(ModeHolder holder) {
        if (this.getFragmentAdapterType() == adapterType) {
            this.searchAdapter.addItem(holder);
        }
    }

    @Override
    public void clearItem() {
        this.searchAdapter.clearItem();
    }

    @Override
    public int getCount() {
        return this.searchAdapter.getCount();
    }

    /**
     * Implemented by subclasses to report which mode the owning fragment is showing.
     */
    public abstract SearchHolderFragment.AdapterType getFragmentAdapterType();

    @Override
    public ModeHolder getItem(int position) {
        return this.searchAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return this.searchAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every branch returns the delegate's type for the position, so the result does not depend
        // on adapterType.
        return this.adapterType == SearchHolderFragment.AdapterType.HISTORY ? this.searchAdapter.getItemViewType(position) : this.adapterType == SearchHolderFragment.AdapterType.SUGGEST ? this.searchAdapter.getItemViewType(position) : this.searchAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.searchAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return this.searchAdapter.getViewTypeCount();
    }

    public void setAdapter(SearchAdapter adapter, SearchHolderFragment.AdapterType type) {
        this.adapterType = type;
        this.searchAdapter = adapter;
    }

}
