/*
 * Shows picked images in a grid where each list row holds up to four images. The flat list items
 * and the row list rows hold the same images in the same order: each add puts an image in both,
 * and both remove methods drop it from both. Rows fill in order, so only the last row can hold
 * fewer than four. getCount counts rows, while getListCount and getListItem reach single images.
 */
package me.papa.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.PickImageRowAdapter;
import me.papa.model.MultipleImageInfo;
import me.papa.model.RowInfo;
import me.papa.publish.fragment.PublishPickImageFragment;
import me.papa.utils.CollectionUtils;

public class PickImageAdapter extends AbstractAdapter<MultipleImageInfo> {
	/**
	 * Rows of at most four images each, kept in step with items.
	 */
	protected List<RowInfo<MultipleImageInfo>> rows = new ArrayList<RowInfo<MultipleImageInfo>>();
	private PublishPickImageFragment fragment;

	public PickImageAdapter(PublishPickImageFragment fragment) {
		this.items = new ArrayList<MultipleImageInfo>();
		this.context = fragment.getActivity();
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	/**
	 * Groups images into rows of four, in order, and returns null for an empty list. Nine images
	 * give rows of 4, 4 and 1: when the counter reaches 4 the full row is stored and a new one
	 * starts, and the last row is stored after the loop.
	 */
	private List<RowInfo<MultipleImageInfo>> buildRows(List<MultipleImageInfo> items) {
		List<RowInfo<MultipleImageInfo>> rows = null;
		if (!CollectionUtils.isEmpty(items)) {
			RowInfo<MultipleImageInfo> row = null;
			rows = new ArrayList<RowInfo<MultipleImageInfo>>();
			int i = 0;
			for (MultipleImageInfo info : items) {
				if (row == null || i % 4 == 0) {
					if (row != null) {
						rows.add(row);
						i = 0;
					}
					row = new RowInfo<MultipleImageInfo>(4);
				}
				row.add(info);
				i++;
			}
			rows.add(row);
		}
		return rows;
	}

	@Override
	public void addItem(List<MultipleImageInfo> items) {
		if (!CollectionUtils.isEmpty(items)) {
			this.items.addAll(items);
			// Tops up the last row first, removing the moved entries from the passed list itself,
			// so the caller's list shrinks and only the rest becomes new rows. A last row of 3
			// plus 6 new images gives that row one image and new rows of 4 and 1.
			if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(rows)) {
				// last row
				RowInfo<MultipleImageInfo> row = rows.get(rows.size() - 1);
				while (row.listSize() < 4 && !items.isEmpty()) {
					row.add(items.get(0));
					items.remove(0);
				}
			}
			List<RowInfo<MultipleImageInfo>> rowList = buildRows(items);
			if (!CollectionUtils.isEmpty(rowList)) {
				rows.addAll(rowList);
			}
		}
	}

	@Override
	public void addItem(MultipleImageInfo object) {
		items.add(object);
		boolean added = false;
		if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(rows)) {
			// last row
			RowInfo<MultipleImageInfo> row = rows.get(rows.size() - 1);
			if (row.listSize() < 4) {
				row.add(object);
				added = true;
			}
		}
		// There are no rows yet, or the last row already has four images, so the image starts a
		// new row.
		if (!added) {
			RowInfo<MultipleImageInfo> row = new RowInfo<MultipleImageInfo>(4);
			row.add(object);
			rows.add(row);
		}
	}

	@Override
	public void clearItem() {
		items.clear();
		rows.clear();
	}

	@Override
	public int getCount() {
		// One list entry per row, not per image.
		return getRowCount();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	public int getListCount() {
		return super.getCount();
	}

	public MultipleImageInfo getListItem(int position) {
		return items.get(position);
	}

	public int getRowCount() {
		return rows.size();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			view = PickImageRowAdapter.createView(viewGroup);
		}
		PickImageRowAdapter.bindView(position, fragment, view, rows.get(position));
		return view;
	}

	@Override
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(rows);
	}

	/**
	 * 删除row
	 */
	@Override
	public Object removeItem(int position) {
		// Sums the sizes of earlier rows to find the flat index of the row's first image. With
		// rows of 4, 4 and 2, removing row 1 deletes four images starting at index 4, and later
		// rows keep their grouping.
		int start = 0;
		for (int i = 0; i < position; i++) {
			start += rows.get(i).listSize();
		}
		RowInfo<MultipleImageInfo> row = rows.remove(position);
		for (int i = 0; i < row.listSize(); i++) {
			items.remove(start);
		}
		return row;
	}

	/**
	 * 删除根据list的index 删除item
	 */
	public MultipleImageInfo removeListItem(int position) {
		MultipleImageInfo multipleImageInfo = items.remove(position);
		// Regroups all remaining images, so later images shift back one slot. With rows of 4 and
		// 1, removing index 0 leaves one row of 4.
		rows.clear();
		if (!CollectionUtils.isEmpty(items)) {
			rows = buildRows(items);
		}
		return multipleImageInfo;
	}
}
