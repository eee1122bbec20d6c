/*
 * Keeps a flat list of feed items next to a list of two-slot rows, and draws each row with the
 * grid row helper. Adding a batch first tops up a half-filled last row, then packs the rest into
 * new rows of two. Removing one list item rebuilds every row from the flat list. getItem and
 * getView index rows while getListItem indexes the flat list, so the same position means different
 * things in each.
 */
package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.ChannelGridRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FeedInfo;
import me.papa.model.RowInfo;
import me.papa.utils.CollectionUtils;

public class ChannelNewAdapter extends AbstractRowAdapter<FeedInfo> {

	protected String tag;

	protected BaseListFragment fragment;

	public ChannelNewAdapter(Context context, BaseListFragment fragment, String tag) {
		this.items = new ArrayList<FeedInfo>();
		this.rows = new ArrayList<RowInfo<FeedInfo>>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.tag = tag;
	}

	// Packs the items into rows of two
	private List<RowInfo<FeedInfo>> groupIntoRows(List<FeedInfo> list) {
		RowInfo<FeedInfo> currentRow = null;
		int columm = 0;
		List<RowInfo<FeedInfo>> rows = null;

		// Null or empty input yields null rather than an empty list, so callers must check the
		// result.
		if (!CollectionUtils.isEmpty(list)) {
			rows = new ArrayList<RowInfo<FeedInfo>>();

			for (FeedInfo info : list) {

				// A new row starts on the first item and after every second one; five items give
				// rows of 2, 2 and 1, and the trailing partial row is added after the loop.
				if (currentRow == null || columm % 2 == 0) {
					if (currentRow != null) {
						rows.add(currentRow);
						columm = 0;
					}

					currentRow = new RowInfo<FeedInfo>(2);
				}

				currentRow.add(info);
				columm++;
			}

			rows.add(currentRow);
		}

		return rows;
	}

	@Override
	public void addItem(List<FeedInfo> list) {
		if (CollectionUtils.isEmpty(list)) {
			return;
		}

		items.addAll(list);

		// Tops up a half-filled last row with the first new item before packing the rest. This
		// removes that item from the caller's list, which items.addAll above has already copied.
		// Example: the last row holds one item and three arrive, so one joins that row and the
		// other two form a new row.
		if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)) {
			RowInfo<FeedInfo> lastRow = rows.get(rows.size() - 1);
			if (lastRow.listSize() < 2) {
				lastRow.add(list.get(0));
				list.remove(0);
			}
		}

		List<RowInfo<FeedInfo>> rowList = groupIntoRows(list);

		if (!CollectionUtils.isEmpty(rowList)) {
			this.rows.addAll(rowList);
		}
	}

	@Override
	public void addItem(FeedInfo item) {
		boolean updatePreviousRow = false;
		items.add(item);

		if (!CollectionUtils.isEmpty(items) && !CollectionUtils.isEmpty(rows)) {
			RowInfo<FeedInfo> lastRow = rows.get(rows.size() - 1);
			// A lone item takes the last row's free second slot if there is one, otherwise it
			// opens a new row of its own.
			if (lastRow.listSize() < 2) {
				lastRow.add(item);
				updatePreviousRow = true;
			}
		}

		if (!updatePreviousRow) {
			RowInfo<FeedInfo> row = new RowInfo<FeedInfo>(2);
			row.add(item);
			this.rows.add(row);
		}
	}

	@Override
	public void clearItem() {
		items.clear();
		rows.clear();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public FeedInfo getListItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = ChannelGridRowAdapter.createView(parent);
		} else {
			view = convertView;
		}

		// Binds the whole two-item row for this position, reusing the recycled view when one is
		// supplied.
		ChannelGridRowAdapter.bindView(position, fragment, view, rows.get(position), tag, true);
		return view;
	}

	@Override
	public Object removeItem(int position) {
		return rows.remove(position);
	}

	public FeedInfo removeListItem(int position) {
		// Removing one item shifts every later item, so all rows are rebuilt from the flat list
		// instead of patched. The empty check keeps rows as the cleared list, since the packer
		// returns null for no items.
		FeedInfo info = items.remove(position);
		rows.clear();
		if (!CollectionUtils.isEmpty(items)) {
			rows = groupIntoRows(items);
		}

		return info;
	}
}
