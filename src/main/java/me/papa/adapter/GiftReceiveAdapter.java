/*
 * Shows received gifts in a grid of three per row by keeping two parallel lists. items holds every
 * gift in arrival order, rows holds them grouped in threes, and the list sees one entry per row.
 * Each addItem call groups only its own new gifts, and removing a row also drops its gifts from
 * items.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.GiftReceiveRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.GiftIndexInfo;
import me.papa.utils.CollectionUtils;

public class GiftReceiveAdapter extends AbstractAdapter<GiftIndexInfo> {
    protected List<List<GiftIndexInfo>> rows;
    private BaseListFragment fragment;

    public GiftReceiveAdapter(Context context, BaseListFragment fragment) {
        rows = new ArrayList<List<GiftIndexInfo>>();
        items = new ArrayList<GiftIndexInfo>();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    private int getRowCount() {
        return rows.size();
    }

    @Override
    public void addItem(List<GiftIndexInfo> list) {
        if (!CollectionUtils.isEmpty(list)) {
            items.addAll(list);

            // Split the new items into rows of three
            int columnCount = 3;
            // Sizes the row list up front; for example, 7 gifts give ceil(7 / 3.0) = 3 rows.
            int rowCount = (int) Math.ceil(list.size() / (columnCount + 0d));
            List<List<GiftIndexInfo>> tmpRows = new ArrayList<List<GiftIndexInfo>>(rowCount);
            List<GiftIndexInfo> tmpRowList = null;

            for (int i = 0; i < list.size(); i++) {
                // A new row starts on the first gift and at every multiple of three, so for 7
                // gifts the rows hold indices 0-2, 3-5 and 6.
                if (tmpRowList == null || (i % columnCount) == 0) {
                    if (tmpRowList != null) {
                        tmpRows.add(tmpRowList);
                    }

                    tmpRowList = new ArrayList<GiftIndexInfo>(columnCount);
                }

                tmpRowList.add(list.get(i));
            }
            // Pushes the last row, which holds one to three gifts; the empty-list guard above
            // ensures tmpRowList is not null here.
            tmpRows.add(tmpRowList);

            // Rows from earlier calls are not topped up, so adding 4 gifts and then 2 gives rows
            // of 3, 1 and 2.
            rows.addAll(tmpRows);
        }
    }

    @Override
    public void addItem(GiftIndexInfo info) {
    }

    @Override
    public void clearItem() {
        items.clear();
        rows.clear();
    }

    @Override
    public int getCount() {
        // Counts rows, not gifts, so positions in this adapter are row indexes.
        return getRowCount();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < getRowCount()) ? rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = GiftReceiveRowAdapter.createView(viewGroup.getContext());
        }

        // The whole row of up to three gifts is bound to one view, with the fragment's gift link
        // listener for clicks.
        GiftReceiveRowAdapter.bindView(convertView, context, fragment.getGiftLinkClickListener(), position,
                rows.get(position), true);

        return convertView;
    }

    @Override
    public Object removeItem(int index) {
        List<GiftIndexInfo> rowGivts = null;

        if (index >= 0 && index < getRowCount()) {
            rowGivts = rows.remove(index);
            // removeAll drops every gift in items that equals one in the removed row.
            items.removeAll(rowGivts);
        }

        return rowGivts;
    }

}
