/*
 * Shows a gift ranking in which a visited entry is drawn with the visitor row and every other
 * entry, null included, with the rank row. getItemViewType decides the type from the entry.
 * getView uses that same type both to create a missing view and to pick the binder.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GiftGiverVisiterRowAdapter;
import me.papa.adapter.row.GiftRankRowAdapter;
import me.papa.fragment.GiftRankFragment;
import me.papa.model.GiftIndexInfo;

public class GiftRankAdapter extends AbstractAdapter<GiftIndexInfo> {
    /**
     * Index 0 is the visitor layout and index 1 the rank layout; getViewTypeCount returns this
     * array's length.
     */
    public static final int[] TYPE_ARR = {0, 1};

    private GiftRankFragment fragment;
    /**
     * Passed to the rank row binder on every bind.
     */
    private boolean highlightSelf;

    public GiftRankAdapter(GiftRankFragment fragment, boolean highlightSelf) {
        this.fragment = fragment;
        // Uses the fragment's activity as the context, so the fragment must be attached when this
        // is built.
        this.context = this.fragment.getActivity();
        this.items = new ArrayList<GiftIndexInfo>();
        this.highlightSelf = highlightSelf;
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
    public void clearItem() {
        items.clear();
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
    public int getItemViewType(int position) {
        GiftIndexInfo gidi = items.get(position);
        // A null entry is treated as a rank row rather than a visitor row.
        if (gidi == null) return TYPE_ARR[1];
        if (gidi.isVisited()) {
            return TYPE_ARR[0];
        }
        else {
            return TYPE_ARR[1];
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            if (type == TYPE_ARR[0]) {
                convertView = GiftGiverVisiterRowAdapter.createView(parent);
            }
            else {
                convertView = GiftRankRowAdapter.create(parent);
            }

        }

        if (type == TYPE_ARR[0]) {
            // The visitor row gets the negation of the fragment's isShowSendRank flag, which is
            // read again on each bind, so a change in that flag shows on the next redraw.
            GiftGiverVisiterRowAdapter.bindView(convertView, context, fragment, position, items.get(position), !fragment
                    .isShowSendRank());
        }
        else {
            GiftRankRowAdapter.bindView(context, convertView, position, items.get(position), fragment, highlightSelf);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_ARR.length;
    }

}
