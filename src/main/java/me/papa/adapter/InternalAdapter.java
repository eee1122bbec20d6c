/*
 * Holds the entries in a flat list and binds each one through RegisterInternalRowAdapter, creating
 * a row view only when the list has none to recycle. Positions double as item ids.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.RegisterInternalRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.InternalInfo;

/**
 * Plain list of internal entries, each bound by RegisterInternalRowAdapter with the fragment.
 */
public class InternalAdapter extends AbstractAdapter<InternalInfo> {
    protected BaseListFragment fragment;

    /**
     * The given list becomes the backing list itself, so adds and removes here also change the
     * caller's list.
     */
    public InternalAdapter(Context context, List<InternalInfo> items, BaseListFragment fragment) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public InternalAdapter(Context context, BaseListFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Creates a backing list only when none is set, so addItem has somewhere to append.
        if (items == null) items = new ArrayList<InternalInfo>();
    }

    @Override
    public void addItem(List<InternalInfo> list) {
        // Appends the batch in the order given.
        items.addAll(list);
    }

    @Override
    public void addItem(InternalInfo info) {
        items.add(info);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unchecked lookup, so an out-of-range position throws.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = RegisterInternalRowAdapter.createView(parent);
        }

        // Passes only the view, the item and the fragment; the position does not reach the row
        // binder.
        RegisterInternalRowAdapter.bindView(convertView, items.get(position), fragment);

        return convertView;
    }

    @Override
    public void removeAll(List<InternalInfo> list) {
        // Removes every entry that equals one in the given list.
        items.removeAll(list);
    }

    @Override
    public Object removeItem(int index) {
        // Returns the removed entry; throws when the index is out of range.
        return items.remove(index);
    }

}
