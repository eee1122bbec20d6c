/*
 * Shows a plain list of InternalInfo entries. Each row is created and bound by
 * RegisterInternalRowAdapter together with the owning list fragment. Position is used as the item
 * id, and the add and remove methods change the backing list directly without refreshing the view.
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

public class RegisterInternalAdapter extends AbstractAdapter<InternalInfo> {
    protected BaseListFragment fragment;

    public RegisterInternalAdapter(Context context, List<InternalInfo> list, BaseListFragment fragment) {
        super();
        // The caller's list is kept as the backing store rather than copied, so later changes to
        // it by the caller show up here.
        this.items = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public RegisterInternalAdapter(Context context, BaseListFragment fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Creates an empty list only when the superclass has left items unset.
        if (items == null) {
            items = new ArrayList<InternalInfo>();
        }
    }

    @Override
    public void addItem(List<InternalInfo> list) {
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
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = RegisterInternalRowAdapter.createView(parent);
        }

        // Binding receives the fragment so the row can reach it; the row position is not passed.
        RegisterInternalRowAdapter.bindView(convertView, items.get(position), fragment);

        return convertView;
    }

    @Override
    public void removeAll(List<InternalInfo> list) {
        // Drops every element that equals any element of the given list.
        this.items.removeAll(list);
    }

    @Override
    public Object removeItem(int position) {
        return items.remove(position);
    }

}
