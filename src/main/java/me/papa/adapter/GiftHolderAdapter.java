/*
 * Forwards every list operation to a GiftRankAdapter installed through setAdapter, so the list
 * talks to this holder while the content lives in the rank adapter. setAdapter must run before any
 * other call, because rankAdapter is null until then.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.model.GiftIndexInfo;

public class GiftHolderAdapter extends AbstractAdapter<GiftIndexInfo> {
    private GiftRankAdapter rankAdapter;
    private int viewTypeIndex;

    /**
     * viewTypeIndex is stored together with the adapter it arrives with.
     */
    public void setAdapter(int viewTypeIndex, GiftRankAdapter rankAdapter) {
        this.viewTypeIndex = viewTypeIndex;
        this.rankAdapter = rankAdapter;
    }

    @Override
    public void addItem(List<GiftIndexInfo> list) {
        rankAdapter.addItem(list);
    }

    @Override
    public void addItem(GiftIndexInfo info) {
        rankAdapter.addItem(info);
    }

    @Override
    public void clearItem() {
        rankAdapter.clearItem();
    }

    @Override
    public int getCount() {
        return rankAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return rankAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return rankAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return rankAdapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rankAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Reports four layouts, and the wrapped adapter's types 0 and 1 fall inside that range.
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return rankAdapter.isEmpty();
    }
}
