/*
 * Shows favored albums two per row. items is the flat list, and rows holds RowInfo pairs that
 * getView binds through AlbumRowAdapter. Adding appends to both lists, filling a half-full last
 * row first. Removal either drops one row with its albums by index arithmetic, or drops one album
 * and rebuilds all rows.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.AlbumRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AlbumInfo;
import me.papa.model.RowInfo;
import me.papa.utils.CollectionUtils;

public class AlbumFavoredAdapter extends AbstractAdapter<AlbumInfo> {

	protected List<RowInfo<AlbumInfo>> rows;
	private BaseListFragment fragment;


	public AlbumFavoredAdapter(Context context, BaseListFragment frgament) {
        rows = new ArrayList<RowInfo<AlbumInfo>>();
		items = new ArrayList<AlbumInfo>();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.fragment = frgament;
	}

	@Override
	public void addItem(List<AlbumInfo> itemList) {
        // A null or empty list is ignored.
        if (!CollectionUtils.isEmpty(itemList)) {
		    items.addAll(itemList);

            if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)) {

                RowInfo<AlbumInfo> row = rows.get(rows.size() - 1);

                // A last row with one album takes the first new one, which is then removed from
                // the caller's list before the rest are paired. Example: [A,B],[C] plus D,E gives
                // [C,D],[E].
                if (row.listSize() < 2) {
                    row.add(itemList.get(0));
                    itemList.remove(0);
                }

            }

            List<RowInfo<AlbumInfo>> tmpRows = buildRows(itemList);

            if (!CollectionUtils.isEmpty(tmpRows)) {

                rows.addAll(tmpRows);
            }
        }

	}

	@Override
	public void addItem(AlbumInfo info) {
	    items.add(info);
        boolean inserted = false;

        // items was just added to, so only an empty rows list forces a new row.
        if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)) {

            RowInfo<AlbumInfo> row = rows.get(rows.size() - 1);

            if (row.listSize() < 2) {
                row.add(info);
                inserted = true;
            }
        }

        if (!inserted) {
            RowInfo<AlbumInfo> row = new RowInfo<AlbumInfo>(2);
            row.add(info);
            rows.add(row);
        }
	}

    /**
     * Closes a row after every two albums, for example five albums give [1,2],[3,4],[5]. Returns
     * null for a null or empty list.
     */
    private List<RowInfo<AlbumInfo>> buildRows(List<AlbumInfo> itemList) {
        List<RowInfo<AlbumInfo>> tmpRows = null;

        if (!CollectionUtils.isEmpty(itemList)) {
            tmpRows = new ArrayList<RowInfo<AlbumInfo>>();
            RowInfo<AlbumInfo> row = null;
            int j = 0;
            for (AlbumInfo item : itemList) {
                if (row == null || j % 2 == 0) {
                    if (row != null) {
                        tmpRows.add(row);
                        j = 0;
                    }
                    row = new RowInfo<AlbumInfo>(2);
                }
                row.add(item);
                j++;
            }
            tmpRows.add(row);
        }
        return tmpRows;
    }

    @Override
	public Object removeItem(int position) {
		// Assumes every row before position holds two albums, so this row's first album sits at
		// flat index position*2. Each remove shifts the next album into that index. Example:
		// position 1 holding two albums removes items[2] twice.
		RowInfo<AlbumInfo> row = rows.remove(position);
		for (int i = 0; i < row.listSize(); i++) {
			items.remove(position * 2);
		}
		return row;
	}

	@Override
	public void clearItem() {
		items.clear();
        rows.clear();
	}

	@Override
	public int getCount() {
		// ListView positions count rows, not albums.
		return getRowCount();
	}

	/**
	 * 行的数量：每一行有N列
	 * 
	 * @return
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * 每行实际列表的数量
	 * 
	 * @return
	 */
	public int getListCount() {
		return super.getCount();
	}

	/**
	 * 获取每个列表的实际数据
	 * 
	 * @param position
	 * @return
	 */
	public AlbumInfo getListItem(int position) {
		return items.get(position);
	}

	@Override
	public Object getItem(int position) {
		// Returns the RowInfo for a row, not one album.
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = AlbumRowAdapter.createView(parent);
		}
		AlbumRowAdapter.bindView(position, fragment, convertView,
				rows.get(position));
		return convertView;
	}

    /**
     * 非Adapter原内容
     */

    public AlbumInfo removeListItem(int position) {
        // Removes by flat index and rebuilds every row from items. When nothing is left, rows
        // stays as the cleared list.
        AlbumInfo ai = items.remove(position);
        rows.clear();

        if (!CollectionUtils.isEmpty(items)) {
            rows = buildRows(items);
        }

        return ai;
    }
}
