/*
 * Flat list of GiftIndexInfo. Each row is created and bound by CertainGiftGiverRowAdapter's static
 * methods, given context, fragment, position and item. None of the mutators here calls
 * notifyDataSetChanged.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CertainGiftGiverRowAdapter;
import me.papa.fragment.CertainGiftGiverFragment;
import me.papa.model.GiftIndexInfo;

public class CertainGiftGiverAdapter extends AbstractAdapter<GiftIndexInfo> {

    private CertainGiftGiverFragment fragment;

    public CertainGiftGiverAdapter(Context context,
                                   CertainGiftGiverFragment fragment) {

        this.items = new ArrayList<GiftIndexInfo>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public void addItem(List<GiftIndexInfo> list) {
        items.addAll(list);
    }

    @Override
    public void addItem(GiftIndexInfo info) {
        items.add(info);
    }

    @Override
    public void addItem(int postion, GiftIndexInfo info) {
        // Follows List.add(int, E): the index may be 0 to size, otherwise it throws
        // IndexOutOfBoundsException.
        items.add(postion, info);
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
    public Object removeItem(int position) {

        // Returns the removed item, and throws for an out-of-range position.
        return items.remove(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A view is created only when none is recycled, while binding runs on every call.
        if (convertView == null) {
            convertView = CertainGiftGiverRowAdapter.createView(parent);
        }

        CertainGiftGiverRowAdapter.bindView(convertView, context, fragment, position,
                items.get(position));

        return convertView;
    }

}
