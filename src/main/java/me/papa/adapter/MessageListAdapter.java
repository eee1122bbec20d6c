package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.MessageRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.MessageInfo;

public class MessageListAdapter extends AbstractAdapter<MessageInfo> {

    protected BaseListFragment fragment;

    /**
     * @param messageItems 要顯示的訊息
     */
    public MessageListAdapter(final Context context, final List<MessageInfo> messageItems,
                              final BaseListFragment fragment) {
        // Keeps the caller's list itself, so adds, deletes and clears here also change that list.
        this.items = messageItems;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public MessageListAdapter(final Context context, BaseListFragment fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;

        // Allocates a list only if none exists yet, so later add and clear calls have storage to
        // use.
        if (items == null) {
            items = new ArrayList<MessageInfo>();
        }
    }

    @Override
    public void addItem(final List<MessageInfo> item) {
        items.addAll(item);
    }

    @Override
    public void addItem(final MessageInfo item) {
        items.add(item);
    }

    @Override
    public void clearItem() {
        items.clear();
    }

    /**
     * Later messages move up one position. Call notifyDataSetChanged afterwards so the list
     * redraws.
     */
    public void deleteItem(final int position) {
        items.remove(position);
    }

    /**
     * @return number of rows for the data set managed by this adapter
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * If position >= items.size(), out of bound exception
     */
    @Override
    public MessageInfo getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they are not stable after deleteItem.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Get our view for this index in the adapter's list of messages
        View rowView = view;

        if (rowView == null) {
            // If creating a new row, create a new row view
            rowView = MessageRowAdapter.createView(parent);
        }

        // Populate the row
        MessageRowAdapter.bindView(fragment, rowView, items.get(position), position);

        return rowView;
    }
}
