/*
 * Shows a list of SessionsInfo entries. Each row is created by SessionRowAdapter and bound with
 * the fragment, the context, the entry and its position. The backing list is changed directly by
 * the add and remove methods, and callers refresh the view themselves.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.SessionRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SessionsInfo;

public class SessionsAdapter extends AbstractAdapter<SessionsInfo> {
    protected BaseListFragment fragment;

    public SessionsAdapter(Context context, List<SessionsInfo> list, BaseListFragment fragment) {
        super();
        // The caller's list becomes the backing store without a copy.
        this.items = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public SessionsAdapter(Context context, BaseListFragment fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Creates an empty list only when the superclass has left items unset.
        if (items == null) {
            items = new ArrayList<SessionsInfo>();
        }
    }



    @Override
    public void addItem(List<SessionsInfo> list) {
        items.addAll(list);
    }

    @Override
    public void addItem(SessionsInfo info) {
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
            convertView = SessionRowAdapter.createView(parent);
        }

        // The position is passed so the row binder can act on the right entry.
        SessionRowAdapter.bindView(fragment, context, convertView, items.get(position), position);

        return convertView;
    }

    @Override
    public Object removeItem(int position) {
        // Returns the removed entry; nothing is refreshed here.
        return items.remove(position);
    }

}
