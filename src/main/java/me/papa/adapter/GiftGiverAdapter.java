/*
 * Lists gift givers with two row layouts: visited entries use the visitor row and all others use
 * the giver row. getItemViewType picks the layout. getView creates a view of that layout only when
 * none is recycled, then binds it with the matching row adapter. getViewTypeCount tells the list
 * there are two layouts, so recycled views are reused only for the same type.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GiftGiverRowAdapter;
import me.papa.adapter.row.GiftGiverVisiterRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.GiftIndexInfo;

public class GiftGiverAdapter extends AbstractAdapter<GiftIndexInfo> {
    /**
     * Type values must stay between 0 and getViewTypeCount() minus 1, since ListView uses them as
     * indexes into its recycling pools.
     */
    private static final int TYPE_OTHER = 0;
    public static final int TYPE_SELF = 1;

    private BaseListFragment fragment;

    public GiftGiverAdapter(Context context, BaseListFragment fragment) {
        items = new ArrayList<GiftIndexInfo>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public void addItem(int index, GiftIndexInfo info) {
        items.add(index, info);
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
    public int getItemViewType(int position) {
        GiftIndexInfo giftIndexInfo = items.get(position);
        // A null entry falls through to TYPE_OTHER, so the giver row adapter still binds it.
        if (giftIndexInfo != null && giftIndexInfo.isVisited()) {
            return TYPE_SELF;
        }
        else {
            return TYPE_OTHER;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // A recycled convertView comes from the same type's pool, so only a fresh view needs the
        // layout chosen here.
        if (convertView == null) {
            switch (type) {
            case TYPE_OTHER:
            default: {
                convertView = GiftGiverRowAdapter.createView(parent);
                break;
            }
            case TYPE_SELF: {
                convertView = GiftGiverVisiterRowAdapter.createView(parent);
                break;
            }
            }
        }

        switch (type) {
        case TYPE_OTHER:
        default: {
            GiftGiverRowAdapter.bindView(convertView, context, fragment, position, items.get(position));
            break;
        }
        case TYPE_SELF: {
            GiftGiverVisiterRowAdapter.bindView(convertView, context, fragment, position, items.get(position));
            break;
        }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, which are
        // TYPE_OTHER and TYPE_SELF.
        return 2;
    }

    @Override
    public Object removeItem(int index) {
        // Throws if index is outside the list.
        return items.remove(index);
    }

}
