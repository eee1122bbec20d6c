/*
 * Shows sendable gifts in a grid of three per row. A flat items list sits beside rows, which
 * groups each added batch in threes, and the list sees one entry per row. getFirstGiftId reads the
 * flat list, while getItem, getView and removeItem work on row indexes.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GiftSendRowAdapter;
import me.papa.fragment.GiftSendFragment;
import me.papa.model.GiftInfo;
import me.papa.utils.CollectionUtils;

public class GiftSendAdapter extends AbstractAdapter<GiftInfo> {
    protected List<List<GiftInfo>> rows;
    private GiftSendFragment fragment;

    public GiftSendAdapter(Context context, GiftSendFragment fragment) {
        rows = new ArrayList<List<GiftInfo>>();
        // Creates the flat list only when none is set yet.
        if (items == null) {
            items = new ArrayList<GiftInfo>();
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    private int getRowCount() {
        return rows.size();
    }

    @Override
    public void addItem(List<GiftInfo> list) {
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);

            // Split the new items into rows of three
            int columnCount = 3;
            // For example, 5 gifts give ceil(5 / 3.0) = 2 rows, holding indices 0-2 and 3-4.
            int rowCount = (int) Math.ceil(list.size() / (columnCount + 0d));
            List<List<GiftInfo>> tmpRows = new ArrayList<List<GiftInfo>>(rowCount);
            List<GiftInfo> tmpRowList = null;

            for (int i = 0; i < list.size(); i++) {
                // Closes the current row and opens a new one at every third gift, and at the first
                // gift when no row exists yet.
                if (tmpRowList == null || ((i % columnCount) == 0)) {
                    if (tmpRowList != null) {
                        tmpRows.add(tmpRowList);
                    }

                    tmpRowList = new ArrayList<GiftInfo>(columnCount);
                }

                tmpRowList.add(list.get(i));
            }
            tmpRows.add(tmpRowList);

            // Each batch starts fresh rows, so a short last row from an earlier batch stays short.
            rows.addAll(tmpRows);
        }
    }

    @Override
    public void addItem(GiftInfo info) {
    }

    @Override
    public void clearItem() {
        items.clear();
        rows.clear();
    }

    public String getFirstGiftId() {
        // Reads the earliest remaining gift in the flat list; the result is null when the list is
        // empty or that entry is null.
        if (!CollectionUtils.isEmpty(items)) {
            GiftInfo giftInfo = items.get(0);
            if (giftInfo != null)
                return giftInfo.getId();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Counts rows, so 5 gifts added in one batch give 2.
        return getRowCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole row list, or null for a position outside the rows.
        return (position >= 0 && position < getRowCount()) ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = GiftSendRowAdapter.createView(viewGroup);
        }

        // Binds an entire row of up to three gifts into one view.
        GiftSendRowAdapter.bindView(convertView, context, fragment, position, rows.get(position));

        return convertView;
    }

    @Override
    public Object removeItem(int index) {
        List<GiftInfo> rowGivts = null;

        if (index >= 0 && index < getRowCount()) {
            // The removed row is returned and its gifts are also dropped from items, so
            // getFirstGiftId stays in step. An out-of-range index returns null.
            rowGivts = rows.remove(index);
            items.removeAll(rowGivts);
        }

        return rowGivts;
    }

}
