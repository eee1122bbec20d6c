/*
 * Keeps subscribed channels in a flat list in the order they were added. getView creates a row
 * view only when none is recycled, and always rebinds it with the item looked up through getItem.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.HomeMusicRowAdapter;
import me.papa.home.fragment.HomeChannelFragment;
import me.papa.model.SubscribedChannelInfo;
import me.papa.utils.CollectionUtils;

/**
 * List of subscribed channels, each bound by HomeMusicRowAdapter together with the fragment.
 */
public class HomeChannelAdapter extends AbstractAdapter<SubscribedChannelInfo> {
    protected HomeChannelFragment fragment;

    public HomeChannelAdapter(Context context, HomeChannelFragment fragment) {
        items = new ArrayList<SubscribedChannelInfo>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public void addItem(List<SubscribedChannelInfo> list) {
        // A null or empty list is ignored rather than appended.
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);
        }
    }

    @Override
    public void addItem(SubscribedChannelInfo info) {
        items.add(info);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    @Override
    public SubscribedChannelInfo getItem(int position) {
        // Unchecked lookup, so a position outside the list throws.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = HomeMusicRowAdapter.createView(parent);
        }

        // Binding reads the item through getItem, so an override of getItem changes what is shown.
        HomeMusicRowAdapter.bindView(position, convertView, getItem(position), fragment);

        return convertView;
    }

    @Override
    public Object removeItem(int index) {
        // Returns the removed channel; throws when the index is out of range.
        return items.remove(index);
    }

}
