package me.papa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.adapter.row.CoPublisherDiscoveryRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.CoPublisherTemplateInfo;
import me.papa.model.RowInfo;
import me.papa.utils.CollectionUtils;

/**
 * Templates grouped 3 per row. getCount is the row count, and getItem returns a row's list.
 */
public class CoPublisherRecommendAdapter extends AbstractAdapter<CoPublisherTemplateInfo> {
	private BaseListFragment fragment;
	private List<RowInfo<CoPublisherTemplateInfo>> rows;

	public CoPublisherRecommendAdapter(Context context, BaseListFragment fragment) {
		items = new ArrayList<CoPublisherTemplateInfo>();
		rows = new ArrayList<RowInfo<CoPublisherTemplateInfo>>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.fragment = fragment;
	}

	@Override
	public void addItem(CoPublisherTemplateInfo item) {
		items.add(item);
		
		boolean hasAdded = false;
		// A single add fills the last row up to 3 before starting a new one.
		if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(this.rows)) {
			RowInfo<CoPublisherTemplateInfo> rowInfo = this.rows.get(this.rows.size() - 1);
			if (rowInfo.listSize() < 3) {
				rowInfo.add(item);
				hasAdded = true;
			}
		}

		if (!hasAdded) {
			RowInfo<CoPublisherTemplateInfo> newRow = new RowInfo<CoPublisherTemplateInfo>();
			newRow.add(item);
			rows.add(newRow);
		}
	}

	@Override
	public void clearItem() {
		items.clear();
		rows.clear();
	}

	@Override
	public List<CoPublisherTemplateInfo> getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (position < 0 || position >= getRowCount()) {
			return null;
		}
		return rows.get(position).getList();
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
		if (convertView == null) {
			convertView = CoPublisherDiscoveryRowAdapter.createView(parent);
		}
		CoPublisherDiscoveryRowAdapter.bindView(position, fragment, convertView, rows.get(position));
		return convertView;
	}

	@Override
	public int getCount() {
		return getRowCount();
	}

	@Override
	public Object removeItem(int position) {
		// Removes a whole row by row index; items is not changed.
		return rows.remove(position);
	}

	@Override
	public void addItem(List<CoPublisherTemplateInfo> items) {
		if (CollectionUtils.isEmpty(items)) {
			return; // 数据条数为0时没有必要再遍历一次
		}

		this.items.addAll(items);

		if (!CollectionUtils.isEmpty(this.items) && !CollectionUtils.isEmpty(this.rows)) {
			RowInfo<CoPublisherTemplateInfo> rowInfo = this.rows.get(this.rows.size() - 1);
			// Can move up to 2 items into the last row, removing them from the caller's list,
			// which must be mutable. For example, a last row with 1 template plus 5 new ones takes
			// 2, and the other 3 form one new row.
			while (rowInfo.listSize() < 3 && items.size() > 0) {
				rowInfo.add(items.get(0));
				items.remove(0);
			}
		}

		List<RowInfo<CoPublisherTemplateInfo>> tmp = buildRows(items);
		if (!CollectionUtils.isEmpty(tmp)) {
			rows.addAll(tmp);
		}
	}

	/**
	 * Groups 3 per row; 7 templates give [3][3][1]. Returns null for empty input.
	 */
	private List<RowInfo<CoPublisherTemplateInfo>> buildRows(List<CoPublisherTemplateInfo> items) {
		if (CollectionUtils.isEmpty(items)) {
			return null;
		}

		List<RowInfo<CoPublisherTemplateInfo>> rowList = new ArrayList<RowInfo<CoPublisherTemplateInfo>>();
		RowInfo<CoPublisherTemplateInfo> row = null;
		int colCount = 3;
		int colIdx = 0;
		for (CoPublisherTemplateInfo item : items) {
			if (row == null || colIdx % colCount == 0) {
				if (row != null) {
					rowList.add(row);
					colIdx = 0;
				}
				row = new RowInfo<CoPublisherTemplateInfo>(colCount);
			}
			row.add(item);
			colIdx++;
		}
		rowList.add(row);
		return rowList;
	}
}
