/*
 * Lays out recommendation entries two per list row. It keeps the flat item list and a parallel
 * list of rows, and each addItem batch is cut into rows of up to two. The ListView counts and
 * binds rows rather than items, and each row list is handed to RecommendCategoryRowAdapter
 * together with the timeline fragment.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.RecommendCategoryRowAdapter;
import me.papa.home.fragment.TimelineFragment;
import me.papa.model.RecommendRegisterInfo;
import me.papa.utils.CollectionUtils;

public class RecommendCategoryAdapter extends AbstractAdapter<RecommendRegisterInfo> {
    /**
     * Number of entries placed side by side in one row.
     */
    public static final int	NUM_DATA_PER_ROW = 2;

    protected TimelineFragment fragment;
    /**
     * Chunks of items, each holding at most NUM_DATA_PER_ROW entries. getCount, getItem and
     * getView all read from this list.
     */
    protected List<List<RecommendRegisterInfo>> rows = new ArrayList<List<RecommendRegisterInfo>>();

    public RecommendCategoryAdapter(Context context, List<RecommendRegisterInfo> list, TimelineFragment fragment) {
        this.items = list;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    public RecommendCategoryAdapter(Context context, TimelineFragment fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Creates an empty list only when the superclass has left items unset.
        if (items == null) {
            items = new ArrayList<RecommendRegisterInfo>();
        }
    }



    @Override
    public void addItem(List<RecommendRegisterInfo> list) {
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);
            // Initial capacity only: for 5 entries, ceil(5 / 2) gives 3 rows.
            int rowCount = (int)Math.ceil((double)list.size() / (double)NUM_DATA_PER_ROW);
            List<List<RecommendRegisterInfo>> newRows = new ArrayList<List<RecommendRegisterInfo>>(rowCount);

            List<RecommendRegisterInfo> subList = null;
            for(int i = 0; i < list.size(); i++) {
                // Starts a new chunk at the first entry and at every multiple of NUM_DATA_PER_ROW.
                // For 5 entries this yields [0,1], [2,3] and [4]; the last chunk is pushed after
                // the loop.
                if(subList == null || (i %NUM_DATA_PER_ROW) == 0) {
                    if(subList != null) {
                        newRows.add(subList);
                    }
                    subList = new ArrayList<RecommendRegisterInfo>(NUM_DATA_PER_ROW);
                }

                subList.add(list.get(i));
            }
            newRows.add(subList);

            // Grouping restarts with each batch, so an odd batch leaves a half-filled row that the
            // next batch does not top up.
            rows.addAll(newRows);
        }
    }

    /**
     * Single entries are not added to either list.
     */
    @Override
    public void addItem(RecommendRegisterInfo info) {
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row instead of treating every row
        // as clickable.
        return false;
    }

    @Override
    public void clearItem() {
        items.clear();
        rows.clear();
    }

    @Override
    public int getCount() {
        return getRowCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's list of entries, or null for an index outside the rows.
        if(0 <= position && position < getRowCount()) {
            return rows.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getRowCount() {
        return rows.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = RecommendCategoryRowAdapter.createView(parent);
        }

        RecommendCategoryRowAdapter.bindView(position, convertView, rows.get(position), fragment);

        return convertView;
    }

}
