/*
 * Feeds a list view with menu entries, each drawn as either a separator row or a regular menu row
 * according to the entry's isSeperator flag. getItemViewType classifies each position, and getView
 * uses that type both to pick the row helper that builds a fresh view and to pick the one that
 * binds it. The entry list is shared mutable state, changed by the add, clear and delete methods
 * and read by every getter. An entry's position doubles as its id.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.MenuRowAdapter;
import me.papa.adapter.row.SeperatorRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.MenuInfo;

public class MenuAdapter extends AbstractAdapter<MenuInfo> {

    protected Context context;
    public static final int TYPE_MENU = 0;
    public static final int TYPE_SEPERATOR = 1;
    protected BaseListFragment fragment;

    public MenuAdapter(Context context, BaseListFragment fragment) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // The list is created only when none exists yet, so a list already set on this field is
        // kept.
        if (items == null) {
            items = new ArrayList<MenuInfo>();
        }
    }

    public MenuAdapter(Context context, List<MenuInfo> values, BaseListFragment fragment) {
        // The caller's list is stored without copying, so later add, clear and delete calls change
        // that same list.
        this.items = values;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two type constants: getItemViewType may only return 0 or 1.
        return 2;
    }

    @Override
    public void addItem(List<MenuInfo> items) {
        this.items.addAll(items);
    }

    @Override
    public void addItem(MenuInfo item) {
        this.items.add(item);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    public void deleteItem(int position) {
        // Later entries shift down one place, so their positions, and therefore their ids, change.
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        View view = convertView;
        // A recycled view is reused without checking its kind, because the list view only hands
        // back views of the type getItemViewType reported for this position.
        if (convertView == null) {
            if (type == TYPE_SEPERATOR) {
                view = SeperatorRowAdapter.createView(parent);
            } else {
                view = MenuRowAdapter.createView(parent);
            }
        }
        // Bind data to the view elements
        if (type == TYPE_SEPERATOR) {
            SeperatorRowAdapter.bindView(view);
        } else {
            MenuRowAdapter.bindView(fragment, view, position, items.get(position));
        }

        // Return the completed view to render on screen
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        MenuInfo menu = items.get(position);
        // A null entry is classed as a menu row, so it reaches MenuRowAdapter.bindView as a null
        // item.
        return menu != null && menu.isSeperator() ? TYPE_SEPERATOR : TYPE_MENU;
    }

}
